package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

/**
 * Camera capabilities document.
 */
data class CameraCapabilities(
    @field:PropertyName("cameraId")
    val cameraId: String = "",

    @field:PropertyName("lens")
    val lens: String = "normal",

    @field:PropertyName("megapixels")
    val megapixels: Float = 0f,

    @field:PropertyName("aperture")
    val aperture: Float = 0f,

    @field:PropertyName("focalLength")
    val focalLength: Float = 0f,

    @field:PropertyName("supportsRaw")
    val supportsRaw: Boolean = false,

    @field:PropertyName("hdrModes")
    val hdrModes: List<String> = listOf("off"),

    @field:PropertyName("isoRange")
    val isoRange: IsoRange = IsoRange(),

    @field:PropertyName("evRange")
    val evRange: EvRange = EvRange(),

    @field:PropertyName("maxResolution")
    val maxResolution: Resolution = Resolution(),

    @field:PropertyName("minFocusDistance")
    val minFocusDistance: Float = 0f,

    /** Maximum shutter speed of the camera. */
    @field:PropertyName("maxShutterSpeed")
    val maxShutterSpeed: Double = 0.0
)
