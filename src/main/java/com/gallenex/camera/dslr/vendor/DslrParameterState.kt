package com.gallenex.camera.dslr.vendor

import com.gallenex.camera.dslr.api.CameraParameters

/**
 * The parameter state a strategy reads from the camera; every strategy reports it as
 * [CameraParameters].
 */
typealias DslrParameterState = CameraParameters
