package com.gallenex.camera.dslr.api

/**
 * Drives the simulated camera. Setting an error field makes that operation fail with the given
 * error instead of succeeding.
 */
data class MockConfig(
    val connectionDelayMs: Long = 500,
    val captureDelayMs: Long = 1000,
    val simulateCaptureError: DslrError? = null,
    val simulateParameterError: DslrError? = null,
    val modelName: String = "Mock Canon EOS R5",
    val initialBatteryPercent: Int = 75,
    val simulatedParameters: CameraParameters = CameraParameters(
        shootingMode = ShootingMode.AperturePriority,
        shootingModeRaw = "Av",
        iso = 200,
        isoRaw = "ISO 200",
        shutterSpeed = 8000L,  // 1/125 in microseconds
        shutterSpeedRaw = "1/125",
        aperture = 280,  // f/2.8 as f-number times 100
        apertureRaw = "f/2.8",
        isJpegEnabled = true,
        imageFormatRaw = "RAW",
        isRawEnabled = true,
        rawFormatRaw = "JPEG",
        jpegQuality = JpegQuality.Large,
        jpegQualityRaw = "L",
        whiteBalance = WhiteBalance.Auto,
        whiteBalanceRaw = "AWB",
        exposureCompensation = 0,
        exposureCompensationRaw = "0",
        focusMode = FocusMode.AutoSingle,
        focusModeRaw = "One-Shot AF",
        batteryPercent = 75,
        isBatteryOk = false,
        batteryDisplay = "75%"
    )
)
