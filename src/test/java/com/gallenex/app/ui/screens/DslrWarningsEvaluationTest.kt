package com.gallenex.app.ui.screens

import com.gallenex.camera.dslr.api.CameraParameters
import com.gallenex.camera.dslr.api.FocusMode
import com.gallenex.camera.dslr.api.ShootingMode
import org.junit.Assert.assertEquals
import org.junit.Test

class DslrWarningsEvaluationTest {

    /**
     * Passes every check except running on battery, which stays a warning even at 80%; hence
     * Pair(0, 1).
     */
    private val readyForTimelapse = CameraParameters(
        mode = ShootingMode.Manual,
        iso = 100,
        rawEnabled = true,
        jpegEnabled = true,
        focusMode = FocusMode.Manual,
        batteryPercent = 80,
        isOnAcPower = false,
        availableShots = 500,
    )

    @Test
    fun cameraReadyForTimelapse_hasNoCriticalAndOnlyTheBatteryWarning() {
        // The pair is (critical count, warning count).
        assertEquals(Pair(0, 1), countStatusLevels(readyForTimelapse))
    }

    @Test
    fun everyFailingSetting_isCountedAtItsLevel() {
        val params = CameraParameters(
            mode = ShootingMode.Bulb,             // critical
            iso = 800,                            // warning
            rawEnabled = null,                    // warning
            jpegEnabled = false,                  // critical
            focusMode = FocusMode.AutoContinuous, // warning
            batteryPercent = 10,                  // critical
            isOnAcPower = false,                  // warning
            availableShots = 5,                   // critical
        )

        // Four settings above are marked critical and four are marked warning.
        assertEquals(Pair(4, 4), countStatusLevels(params))
    }

    @Test
    fun acPower_overridesALowBattery() {
        // 5% alone would be critical; AC power also clears the on-battery warning, so the result
        // is (0, 0).
        val onAc = readyForTimelapse.copy(batteryPercent = 5, isOnAcPower = true)

        assertEquals(Pair(0, 0), countStatusLevels(onAc))
    }
}
