package com.gallenex.app.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * Result of a bandwidth/upload test.
 */
data class BandwidthTestResult(
    @field:PropertyName("completedAt")
    val completedAt: Timestamp = Timestamp.now(),

    @field:PropertyName("uploadTimeMs")
    val uploadTimeMs: Long = 0L,

    @field:PropertyName("fileSizeBytes")
    val fileSizeBytes: Long = 0L,

    @field:PropertyName("networkType")
    val networkType: String = "unknown",

    @field:PropertyName("sustainable")
    val sustainable: Boolean = false,

    @field:PropertyName("recommendedIntervalSeconds")
    val recommendedIntervalSeconds: Int = 0,

    @field:PropertyName("currentIntervalSeconds")
    val currentIntervalSeconds: Int = 0,

    @field:PropertyName("error")
    val error: String? = null
)
