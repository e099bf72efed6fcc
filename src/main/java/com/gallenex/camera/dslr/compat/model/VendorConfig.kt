/*
 * Holds one vendor's serializable camera settings: default commands, quirks, capabilities, and
 * per-model entries keyed by string.
 */
package com.gallenex.camera.dslr.compat.model

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding requires every field to be present.
 */
@Serializable
data class VendorConfig(
    val vendorId: String,
    val name: String,
    val defaultCommands: Map<String, String>,
    val defaultQuirks: List<String>,
    val capabilities: List<String>,
    val models: Map<String, CameraModel>
)
