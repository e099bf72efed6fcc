package com.gallenex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.gallenex.app.camera.DslrCaptureManager
import com.gallenex.camera.dslr.api.ConnectionState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel for the DSLR-only permissions/connection screen.
 *
 * The only way to mark ready is an actual DSLR reporting [ConnectionState.Connected].
 */
@HiltViewModel
class PermissionsViewModel @Inject constructor(
    private val dslrCaptureManager: DslrCaptureManager,
) : ViewModel() {

    /** Current DSLR connection/permission state — drives the UI. */
    val dslrConnectionState: StateFlow<ConnectionState> = dslrCaptureManager.connectionState

    /** Request USB permission for the connected DSLR. */
    fun requestDslrPermission() {
        // Only asks for permission; readiness is still judged by the connection state alone.
        // Callers should watch dslrConnectionState, which moves through WaitingPermission and
        // Connecting before Connected, and should not treat this call as a grant.
        // isDslrPermissionGranted turns true only once Connected is reported, and isDslrDetected
        // stays true through the waiting steps, so the UI can show the camera model before access
        // is given.
        dslrCaptureManager.requestPermission()
    }

    /**
     * True when a USB DSLR is detected (even without permission yet).
     */
    val isDslrDetected: Boolean
        get() = when (dslrConnectionState.value) {
            is ConnectionState.Connected,
            is ConnectionState.Connecting,
            is ConnectionState.WaitingPermission,
            -> true
            else -> false
        }

    /**
     * True when a USB DSLR is connected, recognised and ready.
     * This is the only "ready" criterion.
     */
    val isDslrPermissionGranted: Boolean
        get() = dslrConnectionState.value is ConnectionState.Connected

    /**
     * Model name of the detected DSLR, or null if none.
     */
    val dslrModelName: String?
        get() = when (val s = dslrConnectionState.value) {
            is ConnectionState.Connected -> s.cameraInfo.model
            is ConnectionState.Connecting -> s.cameraInfo.model
            is ConnectionState.WaitingPermission -> s.cameraInfo.model
            is ConnectionState.Error -> s.cameraInfo?.model
            else -> null
        }
}
