package com.gallenex.app.ui.components

/**
 * Internal phase configuration.
 */
private data class PhaseConfig(
    val startPercent: Float,
    val endPercent: Float,
    val estimatedDurationMs: Long,
    val message: String
)
