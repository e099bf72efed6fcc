/*
 * Lists the camera modes with their stored strings; null or unmatched strings fall back to
 * INTERNAL.
 */
package com.gallenex.app.data.model

enum class CameraMode(val value: String) {
    INTERNAL("internal"),
    DSLR("dslr");
    
    companion object {
        fun fromValue(value: String?): CameraMode {
            return values().find { it.value == value } ?: INTERNAL
        }
    }
}
