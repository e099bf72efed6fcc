package com.gallenex.app.camera

import com.gallenex.app.camera.ExposureCalculator.LowNoiseConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that turn an AE reading into manual and bracketed exposures. */
@RunWith(RobolectricTestRunner::class)
class ExposureCalculatorTest {

    private val caps = CameraCapabilities(
        cameraId = "0",
        supportsManualExposure = true,
        isoRange = 50..3200,
        exposureTimeRange = 10_000L..30_000_000_000L,
        aperture = 1.8f
    )

    /**
     * The 1.8f aperture matches caps.aperture.
     */
    private fun measured(iso: Int, exposureNanos: Long) = MeasuredExposure(iso, exposureNanos, 1.8f, 1)

    @Test
    fun lowNoise_movesToMinimumIsoWithALongerShutter() {
        // ISO 800 to ISO 50 is 16x less gain, so 10 ms becomes 16 x 10 ms = 160 ms.
        val exp = ExposureCalculator.calculateManualExposure(measured(800, 10_000_000L), 0f, caps, LowNoiseConfig())

        assertTrue(exp.lowNoiseModeApplied)
        assertEquals(50, exp.iso)
        assertEquals(160_000_000L, exp.exposureTimeNanos)
    }

    @Test
    fun lowNoise_capsTheShutterAt30sAndRaisesIsoForTheRest() {
        // At ISO 50 this scene needs 64 s.
        val exp = ExposureCalculator.calculateManualExposure(measured(3200, 1_000_000_000L), 0f, caps, LowNoiseConfig())

        assertEquals(30_000_000_000L, exp.exposureTimeNanos)
        // 50 x 64 / 30 = 106.67, truncated to 106.
        assertEquals(106, exp.iso)
    }

    @Test
    fun withoutLowNoise_evScalesTheShutterAndIsoStaysInTheSensorRange() {
        // ISO 6400 is above the 3200 maximum; +1 EV doubles 10 ms to 20 ms.
        val exp = ExposureCalculator.calculateManualExposure(
            measured(6400, 10_000_000L), 1f, caps, LowNoiseConfig(enabled = false)
        )

        assertFalse(exp.lowNoiseModeApplied)
        assertEquals(3200, exp.iso)
        assertEquals(20_000_000L, exp.exposureTimeNanos)
    }

    @Test
    fun bracket_spacesUnderAndOverByTheHdrModesStops() {
        for ((mode, stops) in listOf("low" to 1, "medium" to 2, "strong" to 3)) {
            val bracket = ExposureCalculator.calculateBracketedExposures(
                measured(50, 8_000_000L), caps, mode, 0f, LowNoiseConfig()
            )
            // 1, 2, 3 stops give factors 2, 4 and 8.
            val factor = 1L shl stops
            assertEquals(mode, listOf(8_000_000L / factor, 8_000_000L, 8_000_000L * factor), bracket.map { it.exposureTimeNanos })
            assertEquals(mode, listOf(50, 50, 50), bracket.map { it.iso })
        }
    }

    @Test
    fun overFrames_ofALongCenterStayWithinTheSensorShutterAndBoostIso() {
        // The center is 30 s at ISO 106 (see above); +3 EV would need 240 s, the sensor allows 30 s.
        val measured = measured(3200, 1_000_000_000L)
        // Over frame: 30 s x 8 = 240 s. The shutter stays at 30 s and ISO takes the rest: 106 x 8
        // = 848.
        val hdrOver = ExposureCalculator.calculateBracketedExposures(measured, caps, "strong", 0f, LowNoiseConfig()).last()
        val fusion = ExposureCalculator.calculateShadowFusionExposures(measured, caps, 0f, LowNoiseConfig())!!

        for (over in listOf(hdrOver, fusion.over)) {
            assertEquals(30_000_000_000L, over.exposureTimeNanos)
            assertEquals(848, over.iso)
        }
    }

    @Test
    fun shutterLabels_roundToTheNearestSpeed() {
        // A sixtieth of a second as the camera reports it in nanoseconds.
        val sixtieth = measured(50, 16_666_667L)

        assertEquals("1/60s", sixtieth.shutterSpeedString)
        assertEquals("1/60s", ExposureCalculator.calculateManualExposure(sixtieth, 0f, caps, LowNoiseConfig()).shutterSpeedString)
    }
}
