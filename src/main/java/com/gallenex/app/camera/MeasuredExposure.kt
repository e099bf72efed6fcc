/*
 * Holds one metered exposure with an AWB mode and optional color-correction arrays. It offers time
 * conversions and a shutter string like ManualExposure's but with different formatting bands.
 */
package com.gallenex.app.camera

import kotlin.math.roundToInt

data class MeasuredExposure(
    val iso: Int,
    val exposureTimeNanos: Long,
    val aperture: Float,
    val awbMode: Int,
    val colorCorrectionGains: FloatArray? = null,
    val colorCorrectionTransform: IntArray? = null
) {
    val exposureTimeMs: Double get() = exposureTimeNanos / 1_000_000.0
    val exposureTimeSeconds: Double get() = exposureTimeNanos / 1_000_000_000.0

    val shutterSpeedString: String get() {
        val secs = exposureTimeSeconds
        return when {
            // A raw Double prints here, so 2 s gives "2.0s". Below that, 0.5 s gives "0.5s" and
            // 0.01 s gives "1/100s".
            secs >= 1.0 -> "${secs}s"
            secs >= 0.1 -> "%.1fs".format(secs)
            else -> "1/${(1.0 / secs).roundToInt()}s"
        }
    }

    override fun toString(): String =
        "ISO $iso, $shutterSpeedString, f/$aperture"

    /**
     * Equality and hashCode use only ISO, time and aperture, ignoring awbMode and both arrays.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MeasuredExposure) return false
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
