/*
 * Serializable labelled entry with optional percent, seconds and value fields, each defaulting to
 * null.
 */
package com.gallenex.camera.dslr.compat.model

import kotlinx.serialization.Serializable

@Serializable
data class ValueEntry(
    val label: String,
    val percent: Int? = null,
    val seconds: Double? = null,
    val value: Double? = null,
)
