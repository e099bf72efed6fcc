/*
 * Records whether capturing is enabled, with an optional reason and two optional Firebase
 * timestamps; missing fields read as disabled and null.
 */
package com.gallenex.app.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

data class CapturingStatus(
    @field:PropertyName("enabled")
    val enabled: Boolean = false,
    
    @field:PropertyName("reason")
    val reason: String? = null,
    
    @field:PropertyName("lastCaptureAt")
    val lastCaptureAt: Timestamp? = null,
    
    @field:PropertyName("captureOrigin")
    val captureOrigin: Timestamp? = null
)
