/*
 * Groups one shot's camera settings; every field is required, with no defaults.
 */
package com.gallenex.app.data.model

data class TestShotMetadata(
    val camera: String,
    val iso: Int,
    val shutterSpeed: String,
    val aperture: String,
    val evCompensation: Double,
    val hdrMode: String,
    val focusMode: String
)
