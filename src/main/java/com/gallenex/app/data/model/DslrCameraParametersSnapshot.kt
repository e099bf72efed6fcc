package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

/**
 * Snapshot of the DSLR camera parameters (`cameraParameters`); every field is optional.
 */
data class DslrCameraParametersSnapshot(
    @field:PropertyName("jpegEnabled") val jpegEnabled: Boolean? = null,
    @field:PropertyName("rawEnabled") val rawEnabled: Boolean? = null,
    @field:PropertyName("batteryPercent") val batteryPercent: Int? = null,
    @field:PropertyName("isOnAcPower") val isOnAcPower: Boolean? = null,
    @field:PropertyName("availableShots") val availableShots: Int? = null,
    @field:PropertyName("shootingMode") val shootingMode: String? = null,
    @field:PropertyName("focusMode") val focusMode: String? = null,
)
