/*
 * Holds the upload log screen's loading flag, local queue counts, connectivity and
 * retry-in-progress flag.
 */
package com.gallenex.app.ui.viewmodel

data class LogUiState(
    val isLoading: Boolean = false,
    // Local queue stats
    val localPendingCount: Int = 0,
    val localFailedCount: Int = 0,
    val isOnline: Boolean = true,
    val isRetrying: Boolean = false
)
