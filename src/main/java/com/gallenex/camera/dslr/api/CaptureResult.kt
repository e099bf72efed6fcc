/*
 * Pairs a capture's JPEG, optional RAW file and metadata with a suspending confirmDelete callback
 * that reports its outcome as a Result.
 */
package com.gallenex.camera.dslr.api

import java.io.File
import kotlin.Result

data class CaptureResult(
    val jpegFile: File,
    val rawFile: File?,
    val metadata: CaptureMetadata,
    val confirmDelete: suspend () -> Result<Unit>,
)
