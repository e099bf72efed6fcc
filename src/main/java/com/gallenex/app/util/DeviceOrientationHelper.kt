package com.gallenex.app.util

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface

/**
 * Rotation of the default display in degrees (0, 90, 180, 270), for the heartbeat's
 * `deviceOrientation`.
 */
object DeviceOrientationHelper {

    fun getDeviceRotation(context: Context): Int {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // A missing display, or a rotation value not listed here, reports 0 instead of failing.
        return when (displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }
}
