package com.gallenex.app.ui.screens

/**
 * Status level for parameter validation
 */
enum class StatusLevel {
    /**
     * Ordered by severity, so ordinal comparisons rank CRITICAL highest.
     */
    OK,         // parameter is fine
    WARNING,    // parameter is suboptimal but acceptable
    CRITICAL    // parameter prevents camera from working
}
