package com.gallenex.app.ui.components

/**
 * Button variant styles.
 */
enum class AppButtonStyle {
    /**
     * Icon is the variant without a text label.
     */
    Primary,
    Secondary,
    Icon
}
