package com.gallenex.app.ui.components

/**
 * Network status data class.
 */
data class NetworkStatus(
    val type: NetworkType = NetworkType.NONE,
    val networkName: String? = null,
    val signalLevel: Int = 0,
    val signalPercent: Int = 0
)
