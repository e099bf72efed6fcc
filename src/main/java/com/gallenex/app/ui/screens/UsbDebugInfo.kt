package com.gallenex.app.ui.screens

/**
 * USB device debug info.
 */
private data class UsbDebugInfo(
    val isDeviceOwner: Boolean,
    val lockTaskModeState: String,
    val usbDataSignaling: String,
    val deviceCount: Int,
    val devices: List<String>
)
