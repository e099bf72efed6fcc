package com.gallenex.camera.dslr.api

/**
 * Enumerates white balance presets, including ColorTemp, Custom and Unknown.
 */
enum class WhiteBalance {
    Auto,
    Daylight,
    Cloudy,
    Tungsten,
    Fluorescent,
    Flash,
    Shade,
    ColorTemp,
    Custom,
    Unknown
}
