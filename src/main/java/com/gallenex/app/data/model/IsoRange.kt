package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

/** ISO range (`isoRange.*`). */
data class IsoRange(
    @field:PropertyName("min") val min: Int = 100,
    @field:PropertyName("max") val max: Int = 3200,
)
