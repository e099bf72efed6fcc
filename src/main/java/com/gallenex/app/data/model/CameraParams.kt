/*
 * Holds an ISO cap and a maximum shutter label read from Firestore, and converts that label to
 * nanoseconds.
 */
package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

data class CameraParams(
    @field:PropertyName("isoCap")
    val isoCap: Int = 1600,
    
    @field:PropertyName("maxShutterSpeed")
    val maxShutterSpeed: String = "1s"
) {
    /**
     * An unrecognised label, such as "3s", yields the one-second value, which is the same as the
     * default.
     */
    fun getMaxShutterNanos(): Long {
        return when (maxShutterSpeed) {
            "1/8s" -> 125_000_000L
            "1/4s" -> 250_000_000L
            "1/2s" -> 500_000_000L
            "1s" -> 1_000_000_000L
            "2s" -> 2_000_000_000L
            "4s" -> 4_000_000_000L
            else -> 1_000_000_000L // Default 1s
        }
    }
}
