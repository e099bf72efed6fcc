package com.gallenex.camera.dslr.compat.model

import kotlinx.serialization.Serializable

/**
 * Canon value mappings for PowerShot / EOS.
 */
@Serializable
data class CanonValueMappings(
    val powershot: VendorMappings? = null,
    val eos: VendorMappings? = null,
)
