package com.gallenex.app.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * Status koneksi dan kamera DSLR yang tersimpan di Firestore.
 */
data class DslrStatus(
    @field:PropertyName("connected") val connected: Boolean = false,
    @field:PropertyName("manufacturer") val manufacturer: String = "",
    @field:PropertyName("model") val model: String = "",
    /** Waktu disconnect; `null` bila tidak diisi. */
    @field:PropertyName("disconnectedAt") val disconnectedAt: Timestamp? = null,
    /** Alasan disconnect; `null` bila tidak diisi. */
    @field:PropertyName("disconnectReason") val disconnectReason: String? = null,
    @field:PropertyName("cameraRawEnabled") val cameraRawEnabled: Boolean = false,
    /** Indikator kualitas citra. */
    @field:PropertyName("imageQuality") val imageQuality: String = "",
    /** Snapshot `cameraParameters`. */
    @field:PropertyName("cameraParameters") val cameraParameters: DslrCameraParametersSnapshot? = null,
)
