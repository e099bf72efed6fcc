/*
 * Holds one snapshot of a device's hardware, battery, storage, network, app and power state,
 * camera capabilities and settings, timer settings, app version and DSLR status for Firestore.
 * Each property is given an explicit Firestore field name, and every constructor parameter has a
 * default, so Kotlin also generates the no-argument constructor that Firestore object mapping
 * needs.
 */
package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName
import java.util.TimeZone

/**
 * Only the operator and the two current-settings fields are null when absent, while dslr always
 * gets a fresh DslrStatus(). The timezone default is read each time an instance is built, so it
 * reflects the creating process's zone. Both storage figures default to 0f, so used divided by
 * total gives NaN.
 */
data class DeviceStatus(
    @PropertyName("model")
    val model: String = "",

    @PropertyName("androidVersion")
    val androidVersion: String = "",

    @PropertyName("batteryLevel")
    val batteryLevel: Int = 0,

    @PropertyName("batteryCharging")
    val batteryCharging: Boolean = false,

    @PropertyName("storageUsedGB")
    val storageUsedGB: Float = 0f,

    @PropertyName("storageTotalGB")
    val storageTotalGB: Float = 0f,

    @PropertyName("networkType")
    val networkType: String = "unknown",

    @PropertyName("networkOperator")
    val networkOperator: String? = null,

    @PropertyName("signalStrength")
    val signalStrength: Int = 0,

    @PropertyName("appState")
    val appState: String = "foreground",

    @PropertyName("screenOn")
    val screenOn: Boolean = true,

    @PropertyName("isDozeMode")
    val isDozeMode: Boolean = false,

    @PropertyName("currentInterval")
    val currentInterval: Int = 0,

    @PropertyName("deviceOrientation")
    val deviceOrientation: Int = 0,

    @PropertyName("cameras")
    val cameras: List<CameraCapabilities> = emptyList(),

    @PropertyName("currentCameraSettings")
    val currentCameraSettings: CameraSettings? = null,

    @PropertyName("currentTimerSettings")
    val currentTimerSettings: TimerSettingsSnapshot? = null,

    @PropertyName("batteryOptimizationDisabled")
    val batteryOptimizationDisabled: Boolean = false,

    @PropertyName("timezone")
    val timezone: String = TimeZone.getDefault().id,

    @PropertyName("appVersionCode")
    val appVersionCode: Int = 0,

    @PropertyName("appVersionName")
    val appVersionName: String = "",

    // How the app gets updated; defaults to "playstore".
    @PropertyName("updateMode")
    val updateMode: String = "playstore",

    // True if the app holds Device Owner.
    @PropertyName("deviceOwner")
    val deviceOwner: Boolean = false,

    @PropertyName("androidId")
    val androidId: String = "",

    @PropertyName("dslr")
    val dslr: DslrStatus = DslrStatus(),
)
