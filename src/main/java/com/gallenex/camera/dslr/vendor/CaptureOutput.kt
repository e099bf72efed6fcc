package com.gallenex.camera.dslr.vendor

import java.io.File

/**
 * The downloaded capture results for one shutter actuation.
 *
 * [jpegFile] is the preview JPEG when available, otherwise the full capture.
 * [rawFile], when non-null, is the full RAW capture for the RAW-download path.
 *
 * [objectHandle] is the camera-side handle of the just-downloaded capture's primary object.
 * [handles] lists every object handle the just-downloaded capture produced, in camera
 * order; for a RAW+JPEG capture that is the JPEG handle and the RAW handle(s).
 */
data class CaptureOutput(
    val jpegFile: File,
    val rawFile: File?,
    val objectHandle: Int,
    val handles: List<Int>,
)
