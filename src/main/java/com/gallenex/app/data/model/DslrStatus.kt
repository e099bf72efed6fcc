package com.gallenex.app.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * DSLR connection and camera status stored in Firestore.
 */
data class DslrStatus(
    @field:PropertyName("connected") val connected: Boolean = false,
    @field:PropertyName("manufacturer") val manufacturer: String = "",
    @field:PropertyName("model") val model: String = "",
    /** Disconnect time; `null` when not set. */
    @field:PropertyName("disconnectedAt") val disconnectedAt: Timestamp? = null,
    /** Disconnect reason; `null` when not set. */
    @field:PropertyName("disconnectReason") val disconnectReason: String? = null,
    @field:PropertyName("cameraRawEnabled") val cameraRawEnabled: Boolean = false,
    /** Image quality indicator. */
    @field:PropertyName("imageQuality") val imageQuality: String = "",
    /** Snapshot `cameraParameters`. */
    @field:PropertyName("cameraParameters") val cameraParameters: DslrCameraParametersSnapshot? = null,
)
