package com.gallenex.app.ui.components

/**
 * Network connection type.
 */
enum class NetworkType {
    /**
     * NONE marks no connection and is the NetworkStatus default.
     */
    WIFI,
    MOBILE,
    NONE
}
