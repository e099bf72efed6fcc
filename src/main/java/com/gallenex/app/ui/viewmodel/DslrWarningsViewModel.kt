package com.gallenex.app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallenex.app.camera.DslrCaptureManager
import com.gallenex.camera.dslr.api.CameraParameters
import com.gallenex.camera.dslr.api.ConnectionState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel for the DSLR warnings screen.
 * Provides camera parameters from DslrCaptureManager and exposes a refresh action.
 *
 * Uses [DslrCaptureManager] as the source of camera state.
 */
@HiltViewModel
class DslrWarningsViewModel @Inject constructor(
    private val dslrCaptureManager: DslrCaptureManager
) : ViewModel() {

    companion object {
        private const val TAG = "DslrWarningsViewModel"
        /** Maximum time to wait for a parameter refresh before logging a timeout. */
        private const val REFRESH_TIMEOUT_MS = 10_000L
    }

    val parameters: StateFlow<CameraParameters?> = dslrCaptureManager.parameters

    val isConnected: StateFlow<Boolean> = dslrCaptureManager.connectionState
        .map { it is ConnectionState.Connected }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _isRefreshing = MutableStateFlow(false)

    /** True while a parameter refresh is in progress. */
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Refresh camera parameters asynchronously.
     *
     * Uses [viewModelScope] so the coroutine is tied to the ViewModel lifecycle.
     * Each call creates a new coroutine.
     *
     * Sets [isRefreshing] while the refresh runs.
     * Has a timeout to prevent indefinite waiting if the refresh hangs.
     */
    fun refresh() {
        // Each call starts its own coroutine; calls are not deduplicated.
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                // Null here means only the timeout elapsed, because refreshParameters returns a
                // non-null Result; a Result failure is a separate case.
                val result = withTimeoutOrNull(REFRESH_TIMEOUT_MS) {
                    dslrCaptureManager.refreshParameters()
                }
                if (result == null) {
                    Log.w(TAG, "Refresh timed out after ${REFRESH_TIMEOUT_MS}ms")
                } else if (result.isFailure) {
                    Log.e(TAG, "Failed to refresh parameters", result.exceptionOrNull())
                } else {
                    Log.d(TAG, "Parameters refreshed: ${result.getOrNull()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception during refresh", e)
            } finally {
                // Runs on success, failure, timeout and cancellation, so the indicator cannot stay
                // on; with overlapping calls the first to finish clears it while another may still
                // run.
                _isRefreshing.value = false
            }
        }
    }
}
