/*
 * Holds the settings for a simulated camera: millisecond delays for connecting and capturing,
 * optional errors to raise, a model name, a starting battery level and a full default parameter
 * set. Every field has a default, so MockConfig() alone yields a working configuration.
 */
package com.gallenex.camera.dslr.api

data class MockConfig(
    val connectionDelayMs: Long = 500,
    val captureDelayMs: Long = 1000,
    val simulateCaptureError: DslrError? = null,
    val simulateParameterError: DslrError? = null,
    val modelName: String = "Mock Canon EOS R5",
    val initialBatteryPercent: Int = 75,
    val simulatedParameters: CameraParameters = CameraParameters(
        mode = ShootingMode.AperturePriority,
        modeDisplay = "Av",
        iso = 200,
        isoDisplay = "ISO 200",
        shutterUs = 8000L,  // 1/125 in microseconds
        shutterDisplay = "1/125",
        aperture = 280,  // f/2.8 as f-number times 100
        apertureDisplay = "f/2.8",
        jpegEnabled = true,
        rawDisplay = "RAW",
        rawEnabled = true,
        jpegDisplay = "JPEG",
        jpegQuality = JpegQuality.Large,
        jpegQualityDisplay = "L",
        whiteBalance = WhiteBalance.Auto,
        whiteBalanceDisplay = "AWB",
        evCompensation = 0,
        evCompensationDisplay = "0",
        focusMode = FocusMode.AutoSingle,
        focusModeDisplay = "One-Shot AF",
        batteryPercent = 75,
        batteryCharging = false,
        batteryDisplay = "75%"
    )
)
