package com.gallenex.camera.dslr.api

/**
 * Конфигурация захвата кадра.
 */
data class CaptureConfig(
    val downloadRaw: Boolean = false,
    val timeoutMs: Long = 30_000L
)
