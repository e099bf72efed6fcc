package com.gallenex.app.camera

import com.gallenex.camera.dslr.api.CaptureMetadata
import java.io.File

/**
 * Result of a DSLR camera capture operation.
 */
data class DslrCaptureResult(
    val jpegFile: File,
    val rawFile: File?,
    val photoId: String,
    val metadata: CaptureMetadata
)
