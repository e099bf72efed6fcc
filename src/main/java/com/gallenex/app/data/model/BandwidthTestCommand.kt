package com.gallenex.app.data.model

import com.google.firebase.Timestamp

/**
 * Request to run a bandwidth test.
 */
data class BandwidthTestCommand(
    val requestedAt: Timestamp
)
