package com.gallenex.app.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * Device status document.
 */
data class AndroidStatus(
    @field:PropertyName("lastSeen")
    val lastSeen: Timestamp = Timestamp.now(),

    @field:PropertyName("capturing")
    val capturing: CapturingStatus = CapturingStatus(),

    @field:PropertyName("device")
    val device: DeviceStatus = DeviceStatus(),

    /** Null when no bandwidth test result is present. */
    @field:PropertyName("bandwidthTest")
    val bandwidthTest: BandwidthTestResult? = null
)
