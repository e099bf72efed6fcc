/*
 * Groups camera property code tables by vendor as string-to-string maps, except Canon, which has
 * its own nested type.
 */
package com.gallenex.camera.dslr.compat.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits a vendor gives an empty map, or null for
 * canon.
 */
@Serializable
data class PropertyCodes(
    val standard: Map<String, String> = emptyMap(),
    val canon: CanonPropertyCodes? = null,
    val nikon: Map<String, String> = emptyMap(),
    val sony: Map<String, String> = emptyMap(),
    val fuji: Map<String, String> = emptyMap(),
    val panasonic: Map<String, String> = emptyMap(),
    val olympus: Map<String, String> = emptyMap(),
)
