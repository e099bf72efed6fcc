/*
 * Closed set of connection states, so a when over it needs no else branch; every state except
 * Disconnected carries camera info, which only Error leaves optional and null by default.
 */
package com.gallenex.camera.dslr.api

sealed class ConnectionState {
    object Disconnected : ConnectionState()

    data class WaitingPermission(
        val cameraInfo: CameraInfo,
    ) : ConnectionState()

    data class Connecting(
        val cameraInfo: CameraInfo,
    ) : ConnectionState()

    data class Connected(
        val cameraInfo: CameraInfo,
    ) : ConnectionState()

    data class Error(
        val error: DslrError,
        val cameraInfo: CameraInfo? = null,
    ) : ConnectionState()
}
