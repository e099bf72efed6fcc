/*
 * Carries the internal camera's capture options as a Firestore-mapped data class. Most choices are
 * stored as strings, and the companion lists the values they are expected to take. The only
 * derived value is the JPEG quality percentage.
 */
package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

data class CameraSettings(
    @field:PropertyName("lens")
    val lens: String = "wide",
    
    @field:PropertyName("focusMode")
    val focusMode: String = "manual",
    
    @field:PropertyName("manualFocusDistance")
    val manualFocusDistance: Float = 0.0f,
    
    @field:PropertyName("evCompensation")
    val evCompensation: Float = 0.0f,
    
    @field:PropertyName("hdrMode")
    val hdrMode: String = "off",
    
    @field:PropertyName("jpegQuality")
    val jpegQuality: String = "good",
    
    @field:PropertyName("rawEnabled")
    val rawEnabled: Boolean = false,
    
    @field:PropertyName("gpsEnabled")
    val gpsEnabled: Boolean = false,
    
    @field:PropertyName("lnrMode")
    val lnrMode: String = "off",
    
    @field:PropertyName("lnmEnabled")
    val lnmEnabled: Boolean = true,
    
    @field:PropertyName("lnmThreshold")
    val lnmThreshold: Float = 2.0f,
    
    @field:PropertyName("maxShutterSeconds")
    val maxShutterSeconds: Double = 2.0,
    
    @field:PropertyName("saturationAdjust")
    val saturationAdjust: Float = 0.0f,
    
    @field:PropertyName("colorTempAdjust")
    val colorTempAdjust: Float = 0.0f
) {
    /**
     * These are the expected values for the string fields, but the constructor never checks
     * against them, so any stored string is kept as it is.
     */
    companion object {
        const val LENS_WIDE = "wide"
        const val LENS_NORMAL = "normal"
        const val LENS_TELE = "tele"
        
        const val FOCUS_AUTO = "auto"
        const val FOCUS_MANUAL = "manual"
        
        const val HDR_OFF = "off"
        const val HDR_LOW = "low"
        const val HDR_MEDIUM = "medium"
        const val HDR_STRONG = "strong"
        
        const val QUALITY_GOOD = "good"
        const val QUALITY_MEDIUM = "medium"
        const val QUALITY_MAX = "max"
        
        const val LNR_OFF = "off"
        const val LNR_CLASSIC = "classic"
        const val LNR_FUSION = "fusion"
    }
    
    /**
     * Maps the quality label to a percentage: "medium" gives 70 and "max" gives 95. An unknown
     * label such as "high" gets 85, the same as "good", which is also the field's default.
     */
    fun getJpegQualityPercent(): Int {
        return when (jpegQuality) {
            QUALITY_GOOD -> 85
            QUALITY_MEDIUM -> 70
            QUALITY_MAX -> 95
            else -> 85
        }
    }
}
