package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

/** Pengaturan kamera DSLR yang dibaca dari Firestore. */
data class DslrCameraSettings(
    @field:PropertyName("rawEnabled") val rawEnabled: Boolean = false,
)
