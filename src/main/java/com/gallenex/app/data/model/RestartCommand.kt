/*
 * Records when a restart was requested and its status as free text.
 */
package com.gallenex.app.data.model

import com.google.firebase.Timestamp

data class RestartCommand(
    val requestedAt: Timestamp,
    val status: String
)
