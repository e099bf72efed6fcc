package com.gallenex.camera.dslr.api

/**
 * Enumerates exposure modes, such as AperturePriority and Bulb, plus Unknown.
 */
enum class ShootingMode {
    Program,
    AperturePriority,
    ShutterPriority,
    Manual,
    Auto,
    Scene,
    Custom,
    Bulb,
    Unknown
}
