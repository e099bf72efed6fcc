/*
 * Pairs a request time and status with result fields that default to null.
 */
package com.gallenex.app.data.model

import com.google.firebase.Timestamp

data class TestShotCommand(
    val requestedAt: Timestamp,
    val status: TestShotStatus,
    val url: String? = null,
    val capturedAt: Timestamp? = null,
    val error: String? = null,
    val metadata: TestShotMetadata? = null
)
