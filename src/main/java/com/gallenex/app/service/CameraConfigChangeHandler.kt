/*
 * Applies a new camera configuration to the capture service. It stores the config and caches it,
 * derives validated settings from its internal part, and signals that a config has arrived. It
 * starts the DSLR capture manager only when the mode is DSLR.
 */
package com.gallenex.app.service

import android.util.Log

import com.gallenex.app.data.model.CameraConfig
import com.gallenex.app.data.model.CameraMode

private const val TAG = "CaptureService"

/**
 * Handles camera configuration changes.
 */
internal class CameraConfigChangeHandler(
    private val service: CaptureService
) : suspend (CameraConfig) -> Unit {
    override suspend fun invoke(cameraConfig: CameraConfig) {
        val mode = cameraConfig.mode
        val lens = cameraConfig.internal.lens

        Log.d(TAG, "Camera config changed: mode=$mode, lens=$lens")
        service.currentCameraConfig = cameraConfig
        service.settingsCache.saveCameraConfig(cameraConfig)
        service.currentCameraSettings = service.cameraRepository.validateSettings(cameraConfig.internal)
        service.cameraConfigReceived.complete(Unit)
        // Other modes start nothing here.
        if (mode == CameraMode.DSLR) service.startDslrCaptureManager()
    }
}
