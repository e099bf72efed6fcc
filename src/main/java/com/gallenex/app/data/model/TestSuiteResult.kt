/*
 * Holds the outcome of one test suite capture mode: its status, an optional URL, capture time and
 * error, plus diagnostic capture metadata. Every diagnostic field has a default (zero, empty
 * string, "off", false, or 1.0f for reciprocityFactor), so a result can be built from mode and
 * status alone. toMap flattens all fields into a map keyed by property name, passing capturedAt
 * through as a Firebase Timestamp.
 */
package com.gallenex.app.data.model

import com.google.firebase.Timestamp

/**
 * Result for one TestSuite exposure mode.
 */
data class TestSuiteResult(
    val mode: String,
    val status: String,
    val url: String? = null,
    val capturedAt: Timestamp? = null,
    val error: String? = null,
    
    // Diagnostic capture metadata
    val iso: Int = 0,
    val shutterSpeed: String = "",
    val aperture: String = "",
    val evCompensation: Double = 0.0,
    val hdrMode: String = "off",
    val lnrMode: String = "off",
    val lnrApplied: Boolean = false,
    val reciprocityCompensationApplied: Boolean = false,
    val reciprocityFactor: Float = 1.0f,
    val shutterCapped: Boolean = false,
    val hdrFrameCount: Int = 0,
    val shadowFusionEvOffset: Int = 0,
    val shadowFusionFallback: Boolean = false,
    val bracketDetails: String = "",
    val measuredIso: Int = 0,
    val measuredShutterSpeed: String = "",
    val width: Int = 0,
    val height: Int = 0
) {
    // Field map of the result, keyed by property name
    fun toMap(): Map<String, Any?> {
        // Keys are literal strings, so renaming a property leaves its key unchanged, and a new
        // constructor field is left out of the map unless an entry is added here. Null optional
        // fields such as url or error stay in the map as keys with null values rather than being
        // dropped.
        return mapOf(
            "mode" to mode,
            "status" to status,
            "url" to url,
            "capturedAt" to capturedAt,
            "error" to error,
            "iso" to iso,
            "shutterSpeed" to shutterSpeed,
            "aperture" to aperture,
            "evCompensation" to evCompensation,
            "hdrMode" to hdrMode,
            "lnrMode" to lnrMode,
            "lnrApplied" to lnrApplied,
            "reciprocityCompensationApplied" to reciprocityCompensationApplied,
            "reciprocityFactor" to reciprocityFactor,
            "shutterCapped" to shutterCapped,
            "hdrFrameCount" to hdrFrameCount,
            "shadowFusionEvOffset" to shadowFusionEvOffset,
            "shadowFusionFallback" to shadowFusionFallback,
            "bracketDetails" to bracketDetails,
            "measuredIso" to measuredIso,
            "measuredShutterSpeed" to measuredShutterSpeed,
            "width" to width,
            "height" to height
        )
    }
}
