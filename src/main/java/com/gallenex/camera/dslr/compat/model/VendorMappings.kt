/*
 * Holds, for each camera setting, an optional map from string keys to ValueEntry, in a form
 * kotlinx.serialization can encode and decode.
 */
package com.gallenex.camera.dslr.compat.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input that leaves out a setting still decodes, and a missing
 * setting (null) stays distinct from an empty map.
 */
@Serializable
data class VendorMappings(
    val batteryLevel: Map<String, ValueEntry>? = null,
    val shutterSpeed: Map<String, ValueEntry>? = null,
    val aperture: Map<String, ValueEntry>? = null,
    val iso: Map<String, ValueEntry>? = null,
    val whiteBalance: Map<String, ValueEntry>? = null,
    val imageQuality: Map<String, ValueEntry>? = null,
    val driveMode: Map<String, ValueEntry>? = null,
    val focusMode: Map<String, ValueEntry>? = null,
    val meteringMode: Map<String, ValueEntry>? = null,
    val autoExposureMode: Map<String, ValueEntry>? = null,
    val exposureCompensation: Map<String, ValueEntry>? = null
)
