package com.gallenex.camera.dslr.compat.model

import kotlinx.serialization.Serializable

/**
 * Property codes for Canon PowerShot and Canon EOS.
 */
@Serializable
data class CanonPropertyCodes(
    val powershot: Map<String, String> = emptyMap(),
    val eos: Map<String, String> = emptyMap(),
)
