package com.gallenex.camera.dslr.api

/**
 * Holds all camera parameters as typed values.
 * Also keeps the string descriptions shown in the UI (for example, "ISO 320").
 */
data class CameraParameters(
    val mode: ShootingMode = ShootingMode.Unknown,
    val modeDisplay: String = "Unknown",
    
    val iso: Int? = null,
    val isoDisplay: String = "Unknown",
    
    val shutterUs: Long? = null,
    val shutterDisplay: String = "Unknown",
    
    val aperture: Int? = null,
    val apertureDisplay: String = "Unknown",
    
    val rawEnabled: Boolean? = null,
    val rawDisplay: String = "Unknown",
    
    val jpegEnabled: Boolean? = null,
    val jpegDisplay: String = "Unknown",
    
    val jpegQuality: JpegQuality = JpegQuality.Unknown,
    val jpegQualityDisplay: String = "Unknown",
    
    val whiteBalance: WhiteBalance = WhiteBalance.Unknown,
    val whiteBalanceDisplay: String = "Unknown",
    
    val evCompensation: Int? = null,
    val evCompensationDisplay: String = "Unknown",
    
    val focusMode: FocusMode = FocusMode.Unknown,
    val focusModeDisplay: String = "Unknown",
    
    val batteryPercent: Int? = null,
    val batteryCharging: Boolean? = null,
    val batteryDisplay: String = "Unknown",
    val isOnAcPower: Boolean? = null,
    val availableShots: Int? = null
)
