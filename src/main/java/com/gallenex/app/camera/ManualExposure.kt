/*
 * Holds one exposure setting of ISO, shutter time in nanoseconds and aperture, plus optional
 * color-correction arrays and flags for applied corrections. It derives millisecond and second
 * views of the time and a shutter string, which toString uses.
 */
package com.gallenex.app.camera

import kotlin.math.roundToInt

data class ManualExposure(
    val iso: Int,
    val exposureTimeNanos: Long,
    val aperture: Float,
    val colorCorrectionGains: FloatArray? = null,
    val colorCorrectionTransform: IntArray? = null,
    val lowNoiseModeApplied: Boolean = false,
    val reciprocityCompensationApplied: Boolean = false,
    val reciprocityFactor: Float = 1.0f
) {
    val exposureTimeMs: Double get() = exposureTimeNanos / 1_000_000.0
    val exposureTimeSeconds: Double get() = exposureTimeNanos / 1_000_000_000.0

    /**
     * For example, 2.5 s gives "2.5s", 0.25 s gives "0.25s" and 0.004 s gives "1/250s".
     */
    val shutterSpeedString: String get() {
        val secs = exposureTimeSeconds
        return when {
            secs >= 1.0 -> "%.1fs".format(secs)
            secs >= 0.1 -> "%.2fs".format(secs)
            else -> "1/${(1.0 / secs).roundToInt()}s"
        }
    }

    override fun toString(): String {
        val corrections = buildList {
            if (lowNoiseModeApplied) add("LNM")
            if (reciprocityCompensationApplied) add("RC")
        }
        // With both flags set the result reads like "ISO 800, 1/250s, f/1.8 [LNM, RC]".
        val corrStr = if (corrections.isNotEmpty()) " [${corrections.joinToString(", ")}]" else ""
        return "ISO $iso, $shutterSpeedString, f/$aperture$corrStr"
    }

    /**
     * Only ISO, time and aperture count here. Values that differ only in gains, transform, flags
     * or factor are equal, and hashCode uses the same three fields to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ManualExposure) return false
        return iso == other.iso &&
               exposureTimeNanos == other.exposureTimeNanos &&
               aperture == other.aperture
    }

    override fun hashCode(): Int {
        var result = iso
        result = 31 * result + exposureTimeNanos.hashCode()
        result = 31 * result + aperture.hashCode()
        return result
    }
}
