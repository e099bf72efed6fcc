package com.gallenex.camera.dslr.api

/**
 * Frame capture configuration.
 */
data class CaptureConfig(
    val downloadRaw: Boolean = false,
    val timeoutMs: Long = 30_000L
)
