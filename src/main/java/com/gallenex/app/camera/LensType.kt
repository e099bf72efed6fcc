/*
 * Names three lens categories, each carrying a display label.
 */
package com.gallenex.app.camera

enum class LensType(val label: String) {
    WIDE("Wide"),
    NORMAL("Normal"),
    TELE("Tele")
}
