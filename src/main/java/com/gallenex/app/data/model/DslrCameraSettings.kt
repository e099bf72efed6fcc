package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

/** DSLR camera settings read from Firestore. */
data class DslrCameraSettings(
    @field:PropertyName("rawEnabled") val rawEnabled: Boolean = false,
)
