/*
 * Enumerates focus modes, including Unknown, used as a camera's focusMode value.
 */
package com.gallenex.camera.dslr.api

enum class FocusMode {
    AutoSingle,
    AutoContinuous,
    AutoAI,
    Manual,
    Unknown
}
