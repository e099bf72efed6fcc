package com.gallenex.app.camera

/**
 * Detected capabilities of a specific camera lens.
 */
data class CameraCapabilities(
    val cameraId: String,
    val supportsManualExposure: Boolean,
    val isoRange: IntRange,
    val exposureTimeRange: LongRange, // in nanoseconds
    val aperture: Float,
    val minFocusDistance: Float = 0f, // in diopters (0 = infinity)
    val supportsManualFocus: Boolean = false,
    val sensorOrientation: Int = 0, // 0, 90, 180, 270 degrees
    val supportsRaw: Boolean = false, // Whether RAW (DNG) capture is available
    val rawResolution: Pair<Int, Int>? = null, // Preferred RAW resolution
    val jpegResolution: Pair<Int, Int>? = null, // Preferred JPEG resolution
    // Continuous integer AE compensation range (in steps of aeCompensationStep).
    val aeCompensationRange: IntRange = 0..0,
    val aeCompensationStep: Float = 0.5f // EV per integer step
) {
    /**
     * Bounds come straight from isoRange, so an empty range such as 1..0 reports a min above the
     * max.
     */
    val minIso: Int get() = isoRange.first
    val maxIso: Int get() = isoRange.last
    /**
     * Converts the upper exposure bound from nanoseconds, e.g. 30_000_000_000 ns gives 30.0 s.
     */
    val maxExposureTimeSeconds: Double get() = exposureTimeRange.last / 1_000_000_000.0

    /** True if manual focus is actually usable (reports a focuser position range). */
    val canFocusManually: Boolean get() = supportsManualFocus && minFocusDistance > 0f

    /**
     * Shutter minimum is shown in microseconds by integer division, so any time under 1000 ns
     * prints as 0µs; focus shows "0-xD" only when manual focus is usable, and RAW shows no size
     * when rawResolution is null.
     */
    override fun toString(): String {
        return "Camera $cameraId: ISO $minIso-$maxIso, " +
                "Shutter ${exposureTimeRange.first/1000}µs - ${maxExposureTimeSeconds}s, " +
                "f/$aperture, Manual: $supportsManualExposure, " +
                "Focus: ${if (canFocusManually) "0-${minFocusDistance}D" else "fixed/auto"}, " +
                "SensorOrientation: ${sensorOrientation}°, " +
                "RAW: ${if (supportsRaw) "✓ ${rawResolution?.let { "${it.first}x${it.second}" } ?: ""}" else "✗"}, " +
                "JPEG: ${jpegResolution?.let { "${it.first}x${it.second}" } ?: "default"}"
    }
}
