package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

/** Exposure compensation range (`evRange.*`). */
data class EvRange(
    @field:PropertyName("min") val min: Float = -2f,
    @field:PropertyName("max") val max: Float = 2f,
    @field:PropertyName("step") val step: Float = 0.5f,
)
