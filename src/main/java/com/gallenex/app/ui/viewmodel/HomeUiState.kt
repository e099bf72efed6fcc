/*
 * Holds one immutable snapshot of what the home screen shows: capture status, permission checks,
 * connection and upload queue counts, schedule, app and OTA version details, DSLR status, camera
 * mode and the dashboard address. Version fields and the dashboard address default to BuildConfig
 * values.
 */
package com.gallenex.app.ui.viewmodel

import com.gallenex.app.BuildConfig
import com.gallenex.app.data.model.CameraMode

/**
 * Every field has a default, so a bare constructor call gives a starting state in which all
 * permission flags are true, no permissions are counted missing, and uploads are online and
 * unblocked; copy() yields changed snapshots.
 */
data class HomeUiState(
    val token: String = "",
    val viewId: String = "",
    val isCapturing: Boolean = false,
    val nextCaptureIn: String? = null,
    val hasCameraPermission: Boolean = true,
    val hasNotificationPermission: Boolean = true,
    val isBatteryOptimizationDisabled: Boolean = true,
    val hasAllPermissions: Boolean = true,
    val missingPermissionsCount: Int = 0,
    val isConnected: Boolean = false,
    val lastSyncAgo: String? = null,
    val isUploadBlocked: Boolean = false,
    val isUploadOnline: Boolean = true,
    val pendingUploadsCount: Int = 0,
    val failedUploadsCount: Int = 0,
    // Device Owner
    val isDeviceOwner: Boolean = false,
    // Schedule
    val captureInterval: Int = 30,
    val hasTimeRanges: Boolean = false,
    // Version
    val currentVersionCode: Int = BuildConfig.VERSION_CODE,
    val currentVersionName: String = BuildConfig.VERSION_NAME,
    val otaVersionCode: Int = 0,
    val isOtaEnabled: Boolean = false,
    val isUpdateAvailable: Boolean = false,
    val isUpdating: Boolean = false,
    // DSLR
    val isDslrConnected: Boolean = false,
    val isDslrParamsLoading: Boolean = false,
    val dslrModel: String? = null,
    val dslrErrorCount: Int = 0,
    val dslrWarningCount: Int = 0,
    // Camera
    val cameraMode: CameraMode = CameraMode.INTERNAL,
    val isChargerConnected: Boolean = false,
    // Dashboard opened by the Capturing card's settings button
    val dashUrl: String = BuildConfig.DASHBOARD_URL
)
