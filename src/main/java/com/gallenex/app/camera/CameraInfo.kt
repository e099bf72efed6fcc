/*
 * Groups a camera's logical and physical IDs, lens type, optics, zoom ratio and display label.
 */
package com.gallenex.app.camera

/**
 * Camera info for UI display.
 */
data class CameraInfo(
    val logicalCameraId: String,
    val physicalCameraId: String,
    val lensType: LensType,
    val focalLength: Float,
    val equivalent35mm: Float,
    val aperture: Float,
    val zoomRatio: Float,
    val label: String
) {
    /**
     * Aliases the logical ID, never the physical one.
     */
    val cameraId: String get() = logicalCameraId
}
