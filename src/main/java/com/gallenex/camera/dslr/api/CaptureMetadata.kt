/*
 * Immutable description of one captured image, with camera parameters optional and null by
 * default.
 */
package com.gallenex.camera.dslr.api

data class CaptureMetadata(
    val objectHandle: Int,
    val originalFilename: String,
    val capturedAtMs: Long,
    val fileSizeBytes: Long,
    val width: Int,
    val height: Int,
    val parameters: CameraParameters? = null,
)
