/*
 * Holds the main screen's state in a single MutableStateFlow of MainScreenUiState and fills it
 * from timer, view-config, mobile-config and token repositories, from device system services, and
 * from a SharedPreferences flag about OEM background settings. The init block starts the
 * repository collectors and reads the token and OEM state directly. The mobile-config collector
 * starts and restarts a repeating device-status poll whose period is the config's heartbeat
 * interval. Each poll refreshes battery, storage, network, power and app-state fields and then
 * recomputes the suspend flag against the thresholds in the latest config. Several coroutines
 * write to the same state, so every write copies the latest value instead of replacing it.
 */
package com.gallenex.app.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallenex.app.BuildConfig
import com.gallenex.app.data.model.DeviceStatus
import com.gallenex.app.data.model.MobileConfig
import com.gallenex.app.data.model.TimeRangeSnapshot
import com.gallenex.app.data.model.TimerSettingsSnapshot
import com.gallenex.app.data.repository.CameraRepository
import com.gallenex.app.data.repository.ConfigRepository
import com.gallenex.app.data.repository.TimerRepository
import com.gallenex.app.data.repository.TokenRepository
import com.gallenex.app.lifecycle.AppLifecycleObserver
import com.gallenex.app.util.DeviceOrientationHelper
import com.gallenex.app.util.DeviceStatusUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

/**
 * ViewModel for the main screen.
 *
 * - Uses TimerRepository for data access abstraction
 * - Uses TokenRepository for token management
 * - Uses CameraRepository for camera management
 * - Uses AppLifecycleObserver for app state tracking
 * - Uses atomic state updates for thread safety
 */
@HiltViewModel
class MainScreenViewModel @Inject constructor(
    private val timerRepository: TimerRepository,
    private val tokenRepository: TokenRepository,
    private val configRepository: ConfigRepository,
    private val cameraRepository: CameraRepository,
    private val appLifecycleObserver: AppLifecycleObserver,
    @ApplicationContext private val context: Context
) : ViewModel() {

    companion object {
        private const val TAG = "MainScreenViewModel"
        private const val OEM_CONFIG_PREFS = "oem_config"
        private const val OEM_CONFIG_CONFIRMED_KEY = "oem_config_confirmed"

        // Aggressive battery optimization manufacturers
        private val AGGRESSIVE_OEMS = listOf(
            "huawei", "honor", "xiaomi", "redmi", "poco",
            "samsung", "oppo", "vivo", "oneplus", "realme",
            "meizu", "asus", "lenovo", "zte", "tecno"
        )

        /**
         * Check if the current device manufacturer has aggressive battery optimization
         */
        fun isAggressiveOem(manufacturer: String): Boolean {
            // Matches only exact names after lowercasing, so "Samsung" or "HUAWEI" match but
            // "Xiaomi Inc" does not.
            return AGGRESSIVE_OEMS.contains(manufacturer.lowercase())
        }
    }

    /**
     * Null until the first mobile-config emission; each restart cancels the old job and stores the
     * new one here.
     */
    private var deviceStatusPollingJob: Job? = null

    /**
     * Written by every collector, by the polling loop and by the OEM methods, each changing only
     * its own fields on a copy.
     */
    private val _uiState = MutableStateFlow(MainScreenUiState())
    val uiState: StateFlow<MainScreenUiState> = _uiState.asStateFlow()

    // Track current config for comparison
    private var currentConfig: MobileConfig = MobileConfig()

    /**
     * The observe methods only launch coroutines, while loadTokenInfo and loadOemConfigState write
     * the state synchronously during construction.
     */
    init {
        observeTimerSettings()
        observeViewConfig()
        observeMobileConfig()
        observeCameraSettings()
        loadTokenInfo()
        loadOemConfigState()
        detectCameraCapabilities()
    }

    /**
     * Detect and cache camera capabilities
     */
    private fun detectCameraCapabilities() {
        viewModelScope.launch {
            try {
                // The result is only logged; updateDeviceStatus later reads the repository's
                // cached capabilities, so polls before detection finishes see whatever that cache
                // holds.
                val capabilities = cameraRepository.detectCameraCapabilities()
                Log.d(TAG, "Detected ${capabilities.size} cameras: ${capabilities.map { it.lens }}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to detect camera capabilities", e)
            }
        }
    }

    /**
     * Observe timer settings changes
     */
    private fun observeTimerSettings() {
        viewModelScope.launch {
            // Each emission replaces timerSettings, which updateDeviceStatus later reads for the
            // interval and the timer snapshot.
            timerRepository.observeTimerSettings().collectLatest { settings ->
                _uiState.update { it.copy(timerSettings = settings) }
            }
        }
    }

    /**
     * Observe camera settings changes
     */
    private fun observeCameraSettings() {
        viewModelScope.launch {
            // Settings are only logged here; the poll reads them from the repository cache
            // instead.
            cameraRepository.observeCameraSettings().collectLatest { settings ->
                Log.d(TAG, "Camera settings observed: lens=${settings?.lens}")
            }
        }
    }

    /**
     * Observe view config changes (including upload_blocked)
     */
    private fun observeViewConfig() {
        viewModelScope.launch {
            timerRepository.observeViewConfig().collectLatest { config ->
                val previousCapturing = _uiState.value.isCapturing
                // A null config counts as not capturing and not upload-blocked, so both flags fall
                // back to false.
                val newCapturing = config?.capturing ?: false
                // The previous values are read before the update and serve only the change logs
                // below.
                val previousUploadBlocked = _uiState.value.isUploadBlocked
                val newUploadBlocked = config?.uploadBlocked ?: false

                _uiState.update {
                    it.copy(
                        viewConfig = config,
                        // Also update isCapturing directly
                        isCapturing = newCapturing,
                        // Update uploadBlocked state when viewConfig changes
                        isUploadBlocked = newUploadBlocked
                    )
                }

                // Log capturing state changes
                if (previousCapturing != newCapturing) {
                    Log.d(TAG, "Capturing state changed: $previousCapturing -> $newCapturing")
                }

                // Log upload_blocked state changes
                if (previousUploadBlocked != newUploadBlocked) {
                    Log.w(TAG, "Upload blocked state changed: $previousUploadBlocked -> $newUploadBlocked")
                }
            }
        }
    }

    /**
     * Observe mobile config changes and restart polling if heartbeat interval changes
     */
    private fun observeMobileConfig() {
        viewModelScope.launch {
            configRepository.observeConfig().collectLatest { config ->
                val previousHeartbeat = currentConfig.heartbeatIntervalSeconds
                // Stored before any restart, so a freshly launched loop already delays by the new
                // interval.
                currentConfig = config

                Log.d(TAG, "Mobile config updated: heartbeat=${config.heartbeatIntervalSeconds}s, " +
                        "battery=${config.batteryThresholdPercent}%, storage=${config.storageThresholdMB}MB")

                _uiState.update {
                    it.copy(mobileConfig = config)
                }

                // Restart polling if heartbeat interval changed
                if (previousHeartbeat != config.heartbeatIntervalSeconds) {
                    // On the first emission the job is null, so polling always starts; later
                    // emissions restart it when the interval differs, for example 30s to 60s, or
                    // when the loop has stopped; an unchanged interval with a live loop leaves it
                    // alone.
                    Log.d(TAG, "Heartbeat interval changed: ${previousHeartbeat}s -> ${config.heartbeatIntervalSeconds}s, restarting polling")
                    restartDeviceStatusPolling()
                } else if (deviceStatusPollingJob == null || !deviceStatusPollingJob!!.isActive) {
                    // Restart polling if it's not running
                    restartDeviceStatusPolling()
                }
            }
        }
    }

    /**
     * Restart device status polling with updated interval
     */
    private fun restartDeviceStatusPolling() {
        // Cancelling first keeps a single loop running; the old loop stops at its next suspension
        // point, which is its delay.
        deviceStatusPollingJob?.cancel()
        deviceStatusPollingJob = viewModelScope.launch {
            // The snapshot is compared with the next poll's state only to log significant changes;
            // nothing else acts on the result.
            var previousState = _uiState.value
            while (isActive) {
                updateDeviceStatus()
                val currentState = _uiState.value
                if (hasSignificantChange(previousState, currentState)) {
                    Log.d(TAG, "Significant change detected in local UI state")
                }
                previousState = currentState
                // Reads currentConfig on every pass, so the period is in seconds times 1000; a
                // 30-second heartbeat waits 30000 ms.
                delay(currentConfig.heartbeatIntervalSeconds * 1000L)
            }
        }
    }

    /**
     * Check if there's a significant local UI state change
     */
    private fun hasSignificantChange(prev: MainScreenUiState, curr: MainScreenUiState): Boolean {
        // The battery test fires only on a downward crossing, from 20 or more to below 20, not on
        // the way back up; the storage test fires when free space crosses 1 GB in either
        // direction, for example 1.2 GB free falling to 0.9 GB.
        return prev.isCapturing != curr.isCapturing ||
                (prev.batteryLevel >= 20 && curr.batteryLevel < 20) ||
                prev.networkType != curr.networkType ||
                prev.appState != curr.appState ||
                (prev.storageTotalGB - prev.storageUsedGB > 1.0f != curr.storageTotalGB - curr.storageUsedGB > 1.0f)
    }

    /**
     * Update device status (battery, storage, etc.)
     */
    private fun updateDeviceStatus() {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Read as a percentage; the same value feeds both the UI state and the suspend threshold
        // check.
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A sticky broadcast is read by registering a null receiver; nothing stays registered.
        // Both CHARGING and FULL count as charging. With no sticky intent the status reads null,
        // and with no status extra it reads -1; either way the result is false.
        val isCharging = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING
                || batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL

        // Measures the volume holding the app's internal files directory, not external storage.
        val stat = StatFs(context.filesDir.absolutePath)
        val totalBytes = stat.totalBytes
        val availableBytes = stat.availableBytes
        // Used space is whatever is not available to the app, so reserved blocks count as used.
        val usedBytes = totalBytes - availableBytes

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        // With no active network the capabilities may be null, and they are passed on as-is to the
        // DeviceStatusUtils helpers.
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val networkType = DeviceStatusUtils.getDetailedNetworkType(context, capabilities)
        val signalStrength = DeviceStatusUtils.getSignalStrength(context, networkType, capabilities)

        // Detect battery optimization status
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Negated, so true means the system still applies battery optimizations to this app.
        val isBatteryOptimized = !powerManager.isIgnoringBatteryOptimizations(context.packageName)

        // Track app lifecycle state
        val appState = DeviceStatusUtils.getAppState(context, appLifecycleObserver)

        // Get timer interval from current settings
        val timerInterval = _uiState.value.timerSettings?.interval ?: 0

        // Get device rotation
        val deviceRotation = DeviceOrientationHelper.getDeviceRotation(context)

        // Get cached camera info
        val cachedCapabilities = cameraRepository.getCachedCapabilities()
        // Cached settings go into the DeviceStatus only and are not copied into the UI state.
        val cachedSettings = cameraRepository.getCachedSettings()

        // Sizes are divided by 1024³ as floats, so 64,000,000,000 bytes becomes about 59.6 GB;
        // this object is passed to checkSuspendConditions, and the UI state copies a subset of its
        // fields.
        val status = DeviceStatus(
            model = DeviceStatusUtils.getDeviceModel(),
            androidVersion = DeviceStatusUtils.getAndroidVersion(),
            batteryLevel = batteryLevel,
            batteryCharging = isCharging,
            storageUsedGB = usedBytes / (1024f * 1024f * 1024f),
            storageTotalGB = totalBytes / (1024f * 1024f * 1024f),
            networkType = networkType,
            signalStrength = signalStrength,
            appState = appState,
            currentInterval = timerInterval,
            deviceOrientation = deviceRotation,
            cameras = cachedCapabilities,
            currentCameraSettings = cachedSettings,
            currentTimerSettings = _uiState.value.timerSettings?.let { settings ->
                TimerSettingsSnapshot(
                    enabled = settings.enabled,
                    interval = settings.interval,
                    scheduleEnabled = settings.schedule.enabled,
                    daysOfWeek = settings.schedule.daysOfWeek,
                    timeRanges = settings.schedule.timeRanges.map {
                        // Each schedule range is copied into a snapshot with the same start and
                        // end; with no timer settings the whole snapshot is null.
                        TimeRangeSnapshot(it.start, it.end)
                    }
                )
            },
            appVersionCode = BuildConfig.VERSION_CODE,
            appVersionName = BuildConfig.VERSION_NAME
        )

        // Update state atomically
        var currentState = _uiState.value
        // A read-copy-set retry loop: if another collector changed the state between the read and
        // the set, the copy is rebuilt from the fresh value so fields such as timerSettings or
        // viewConfig are not lost.
        while (true) {
            val newState = currentState.copy(
                isLoading = false,
                batteryLevel = batteryLevel,
                batteryCharging = isCharging,
                storageUsedGB = status.storageUsedGB,
                storageTotalGB = status.storageTotalGB,
                networkType = networkType,
                signalStrength = signalStrength,
                deviceModel = status.model,
                androidVersion = status.androidVersion,
                isBatteryOptimizationActive = isBatteryOptimized,
                appState = appState,
                cameras = cachedCapabilities
            )
            // compareAndSet compares by equals, so it fails only if the stored state no longer
            // equals the value this copy was built from.
            if (_uiState.compareAndSet(currentState, newState)) {
                break
            }
            // Re-reading here lets the next attempt start from the newer state.
            currentState = _uiState.value
        }

        // Check for suspension conditions
        checkSuspendConditions(status)
    }

    /**
     * Check and handle suspension conditions
     */
    private fun checkSuspendConditions(deviceStatus: DeviceStatus) {
        // Taken once so both thresholds come from the same config even if a new one arrives
        // meanwhile.
        val config = currentConfig
        val batteryThreshold = config.batteryThresholdPercent
        // The megabyte threshold is turned into gigabytes to match the status fields, for example
        // 500 MB becomes about 0.49 GB.
        val storageThresholdGB = config.storageThresholdMB / 1024f

        // A strict comparison, so a level equal to the threshold is not critical.
        val batteryCritical = deviceStatus.batteryLevel < batteryThreshold
        val availableStorageGB = deviceStatus.storageTotalGB - deviceStatus.storageUsedGB
        val storageCritical = availableStorageGB < storageThresholdGB

        // Battery is checked first, so when both limits are crossed the reason is
        // battery_critical.
        val suspendReason = when {
            batteryCritical -> "battery_critical"
            storageCritical -> "storage_full"
            else -> null
        }

        // The prior flag is used only to log transitions; the state is written below whether or
        // not it changed.
        val wasSuspended = _uiState.value.isSuspended
        val shouldSuspend = suspendReason != null

        if (shouldSuspend && !wasSuspended) {
            Log.w(TAG, "Suspending shooting: $suspendReason")
        } else if (!shouldSuspend && wasSuspended) {
            Log.i(TAG, "Resuming shooting: conditions recovered")
        }

        _uiState.update {
            it.copy(isSuspended = shouldSuspend, suspendReason = suspendReason)
        }
    }

    /**
     * Load saved token and view ID
     */
    private fun loadTokenInfo() {
        // Missing values become empty strings, so the state never holds null for these fields.
        val token = tokenRepository.getSavedToken() ?: ""
        val viewId = tokenRepository.getSavedViewId() ?: ""

        _uiState.update {
            it.copy(token = token, viewId = viewId)
        }
    }

    /**
     * Disconnect and clear saved token
     */
    fun disconnect() {
        // Only the repository is cleared; the token and view ID already in the UI state stay as
        // they were.
        tokenRepository.clearToken()
    }

    /**
     * Load OEM configuration state from device and preferences
     */
    private fun loadOemConfigState() {
        // Build.MANUFACTURER is stored unchanged for display, while the OEM check lowercases it.
        val manufacturer = Build.MANUFACTURER
        val isAggressive = isAggressiveOem(manufacturer)
        // Reads false when the key was never written or has been removed by resetOemConfig.
        val isConfirmed = context.getSharedPreferences(OEM_CONFIG_PREFS, Context.MODE_PRIVATE)
            .getBoolean(OEM_CONFIG_CONFIRMED_KEY, false)

        _uiState.update {
            it.copy(
                deviceManufacturer = manufacturer,
                isAggressiveOem = isAggressive,
                oemConfigConfirmed = isConfirmed
            )
        }

        Log.d(TAG, "OEM config loaded: manufacturer=$manufacturer, isAggressive=$isAggressive, confirmed=$isConfirmed")
    }

    /**
     * Confirm OEM background activity configuration is complete
     */
    fun confirmOemConfig() {
        // apply writes in the background, while the in-memory state below changes at once.
        context.getSharedPreferences(OEM_CONFIG_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(OEM_CONFIG_CONFIRMED_KEY, true)
            .apply()

        _uiState.update { it.copy(oemConfigConfirmed = true) }
        Log.i(TAG, "OEM configuration confirmed by user")
    }

    /**
     * Skip OEM configuration (marks it as confirmed)
     */
    fun skipOemConfig() {
        // Writes the same key and value as confirmOemConfig, so a skip and a confirm are stored
        // identically; only the log message differs.
        context.getSharedPreferences(OEM_CONFIG_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(OEM_CONFIG_CONFIRMED_KEY, true)
            .apply()

        _uiState.update { it.copy(oemConfigConfirmed = true) }
        Log.i(TAG, "OEM configuration skipped by user (marked as not applicable)")
    }

    /**
     * Reset OEM configuration confirmation
     */
    fun resetOemConfig() {
        // Removing the key rather than writing false lets the next load fall back to the false
        // default.
        context.getSharedPreferences(OEM_CONFIG_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(OEM_CONFIG_CONFIRMED_KEY)
            .apply()

        _uiState.update { it.copy(oemConfigConfirmed = false) }
        Log.i(TAG, "OEM configuration reset")
    }
}
