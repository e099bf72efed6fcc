/*
 * Holds one snapshot of what the main screen shows: loading and error status, token and view
 * identity with their settings, battery, storage, network and device readings, capture and
 * suspension flags, the photo queue, capture timing and available cameras. The defaults describe a
 * screen that is still loading and has no data yet.
 */
package com.gallenex.app.ui.viewmodel

import com.google.firebase.Timestamp
import com.gallenex.app.data.model.CameraCapabilities
import com.gallenex.app.data.model.MobileConfig
import com.gallenex.app.data.model.TimerSettings
import com.gallenex.app.data.model.ViewConfig

/**
 * As a data class, a changed state is built with copy(...), and two states with equal fields
 * compare equal; nullable fields such as timerSettings, viewConfig and lastCaptureTimestamp start
 * as null, so readers must handle their absence.
 */
data class MainScreenUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val token: String = "",
    val viewId: String = "",
    val viewName: String = "",
    val timerSettings: TimerSettings? = null,
    val viewConfig: ViewConfig? = null,
    val batteryLevel: Int = 0,
    val batteryCharging: Boolean = false,
    val storageUsedGB: Float = 0f,
    val storageTotalGB: Float = 0f,
    val networkType: String = "Unknown",
    val signalStrength: Int = 0,
    val deviceModel: String = "",
    val androidVersion: String = "",
    val isCapturing: Boolean = false,
    val isSuspended: Boolean = false,
    val suspendReason: String? = null,
    val isUploadBlocked: Boolean = false,
    val isBatteryOptimizationActive: Boolean = false,
    val deviceManufacturer: String = "",
    val isAggressiveOem: Boolean = false,
    val oemConfigConfirmed: Boolean = false,
    val queuedPhotos: Int = 0,
    val nextCaptureIn: String? = null,
    val lastCaptureTimestamp: Timestamp? = null,
    val mobileConfig: MobileConfig = MobileConfig(),
    val appState: String = "foreground",
    val cameras: List<CameraCapabilities> = emptyList()
)
