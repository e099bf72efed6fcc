/*
 * Lists the six visual variants a badge component can take.
 */
package com.gallenex.app.ui.components

/**
 * Badge variant styles.
 */
enum class BadgeVariant {
    Default,
    Primary,
    Success,
    Warning,
    Error,
    Syncing
}
