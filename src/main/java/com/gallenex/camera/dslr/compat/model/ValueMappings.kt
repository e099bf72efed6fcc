/*
 * Groups optional value mappings by vendor, with Canon using its own mapping type and the rest
 * sharing VendorMappings.
 */
package com.gallenex.camera.dslr.compat.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding succeeds even when the input omits any vendor.
 */
@Serializable
data class ValueMappings(
    val canon: CanonValueMappings? = null,
    val nikon: VendorMappings? = null,
    val sony: VendorMappings? = null,
    val fuji: VendorMappings? = null,
    val olympus: VendorMappings? = null,
    val panasonic: VendorMappings? = null,
    val standard: VendorMappings? = null
)
