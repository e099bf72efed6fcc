package com.gallenex.app.service

import com.gallenex.app.camera.ManualExposure

/**
 * Helper for mapping ManualExposure to label for logging.
 */
internal object ManualExposureLabel : (ManualExposure) -> CharSequence {
    /**
     * Builds a label such as "ISO 400 1/125" from the ISO value and the shutter speed string.
     */
    override fun invoke(e: ManualExposure): CharSequence = "ISO ${e.iso} ${e.shutterSpeedString}"
}
