/*
 * Turns each DSLR connection state into capture service actions. Connected, Disconnected and Error
 * states are logged remotely and followed by a heartbeat. A permission wait starts the USB
 * permission request.
 */
package com.gallenex.app.service

import com.gallenex.camera.dslr.api.ConnectionState
import com.gallenex.camera.dslr.api.DslrError
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects DSLR connection state changes.
 */
internal class DslrStateCollector(
    private val service: CaptureService,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        when (value) {
            is ConnectionState.Connected -> {
                service.remoteLogger.i("CaptureService", "DSLR connected: ${value.cameraInfo.model}")
                service.sendHeartbeat()
            }
            is ConnectionState.Disconnected -> {
                service.remoteLogger.i("CaptureService", "DSLR disconnected")
                service.sendHeartbeat()
            }
            is ConnectionState.WaitingPermission -> {
                service.remoteLogger.d("CaptureService", "DSLR waiting for USB permission")
                service.requestDslrPermissionWithKioskSupport()
            }
            is ConnectionState.Connecting -> {
                // Connecting writes only to the local Android log and sends no heartbeat.
                android.util.Log.d("CaptureService", "DSLR connecting...")
            }
            is ConnectionState.Error -> {
                // A WrongUsbMode error gets two fixed lines naming the USB setting to change, and
                // any other error logs its own message. Both paths then send a heartbeat.
                if (value.error is DslrError.WrongUsbMode) {
                    service.remoteLogger.e("CaptureService", "⚠️ DSLR USB MODE ERROR: Camera is in Mass Storage mode")
                    service.remoteLogger.e("CaptureService", "→ Change camera USB setting to PTP/MTP mode for photo transfer")
                } else {
                    service.remoteLogger.e("CaptureService", "DSLR error: ${value.error.message}")
                }
                service.sendHeartbeat()
            }
        }
    }
}
