package com.gallenex.app.ui.components

/**
 * Card status for visual state indication.
 */
enum class CardStatus {
    /**
     * Default carries no status colouring.
     */
    Default,
    Success,
    Error,
    Warning,
    Info
}
