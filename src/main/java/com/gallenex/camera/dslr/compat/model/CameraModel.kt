package com.gallenex.camera.dslr.compat.model

import kotlinx.serialization.Serializable

/**
 * One camera model of a vendor, keyed in [VendorConfig.models] by its USB product id ("0x32B4").
 * Its quirks and capabilities are added to the vendor defaults.
 */
@Serializable
data class CameraModel(
    val name: String,
    val quirks: List<String> = emptyList(),
    val capabilities: List<String> = emptyList(),
)
