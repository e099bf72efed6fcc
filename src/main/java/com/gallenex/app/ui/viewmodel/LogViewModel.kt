/*
 * Mirrors the upload queue manager's statistics into one UI state flow and lets the screen retry
 * failed uploads. A collector started from init copies the pending count, failed count and online
 * flag from the manager's stats flow into the state. The retry action sets isRetrying around a
 * single retryFailed call. Both paths change the state through update with copy, so each write
 * keeps the fields the other path set.
 */
package com.gallenex.app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallenex.app.upload.UploadQueueManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Upload Log screen.
 * Tracks the local upload queue for visibility.
 */
@HiltViewModel
class LogViewModel @Inject constructor(
    private val uploadQueueManager: UploadQueueManager
) : ViewModel() {

    companion object {
        private const val TAG = "LogViewModel"
    }

    private val _uiState = MutableStateFlow(LogUiState())
    val uiState: StateFlow<LogUiState> = _uiState.asStateFlow()

    init {
        // Observe local queue stats
        observeLocalQueueStats()
    }

    private fun observeLocalQueueStats() {
        viewModelScope.launch {
            // Collection runs until viewModelScope is cancelled when the ViewModel is cleared;
            // this copy leaves isLoading and isRetrying untouched.
            uploadQueueManager.stats.collect { stats ->
                _uiState.update {
                    it.copy(
                        localPendingCount = stats.pendingCount,
                        localFailedCount = stats.failedCount,
                        isOnline = stats.isOnline
                    )
                }
            }
        }
    }

    /**
     * Retry all failed uploads.
     */
    fun retryFailedUploads() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRetrying = true) }
            try {
                val count = uploadQueueManager.retryFailed()
                Log.i(TAG, "Retried $count failed uploads")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to retry uploads", e)
            } finally {
                // Resetting in finally clears the flag whether retryFailed returns, throws or is
                // cancelled, so the screen never stays stuck in the retrying state.
                _uiState.update { it.copy(isRetrying = false) }
            }
        }
    }
}
