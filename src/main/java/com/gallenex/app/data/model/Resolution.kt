/*
 * Stores a width and height, each zero unless given.
 */
package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

data class Resolution(
    @PropertyName("width") val width: Int = 0,
    @PropertyName("height") val height: Int = 0
) {
    /**
     * Width 1920 and height 1080 print as 1920x1080.
     */
    override fun toString(): String = "${width}x${height}"
}
