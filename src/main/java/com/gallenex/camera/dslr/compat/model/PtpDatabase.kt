package com.gallenex.camera.dslr.compat.model

import kotlinx.serialization.Serializable

/**
 * PTP Compatibility Database
 *
 * This database maps camera models to their PTP capabilities and quirks.
 */
@Serializable
data class PtpDatabase(
    val version: String,
    val generated: String,
    val source: String,
    val vendors: Map<String, VendorConfig>,
    val quirks: Map<String, String>,
    val capabilities: Map<String, String>,

    // Optional sections, absent from older database files
    val propertyCodes: PropertyCodes? = null,
    val valueMappings: ValueMappings? = null
)
