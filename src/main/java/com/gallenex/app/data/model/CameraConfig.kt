/*
 * Groups the chosen camera mode with a settings block for the internal camera and one for the
 * DSLR, each mapped by name from Firestore.
 */
package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

data class CameraConfig(
    @field:PropertyName("mode")
    val mode: CameraMode = CameraMode.INTERNAL,
    
    @field:PropertyName("internal")
    val internal: CameraSettings = CameraSettings(),
    
    @field:PropertyName("dslr")
    val dslr: DslrCameraSettings = DslrCameraSettings()
)
