/*
 * Backs the home screen of a capture device by merging token data, device-owner status, network
 * reachability, charger state, permissions, DSLR status, camera mode, upload-queue stats and
 * remote configuration into one HomeUiState flow, with a separate flow for the DSLR test-shot
 * dialog. Repository flows are collected in viewModelScope, and each collector copies only its own
 * fields into the state. System callbacks for network and power, plus three polling loops (1 s, 5
 * s and 10 s), refresh the rest. Connection status comes from three private fields:
 * hasNetworkConnectivity, hasReceivedConfig and lastSyncTimeMs, which the network callback and the
 * view-config collector write and updateConnectionStatus reads. Public actions cover
 * disconnecting, camera mode, OTA install, leaving kiosk mode, rebooting and the DSLR test shot,
 * and onCleared unregisters the listeners that init registered.
 */
package com.gallenex.app.ui.viewmodel

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallenex.app.camera.DslrCaptureManager
import com.gallenex.app.data.model.CameraMode
import com.gallenex.app.data.repository.CameraRepository
import com.gallenex.app.data.repository.ConfigRepository
import com.gallenex.app.data.repository.TestShotRepository
import com.gallenex.app.data.repository.TimerRepository
import com.gallenex.app.data.repository.TokenRepository
import com.gallenex.app.receiver.TimelapseDeviceAdminReceiver
import com.gallenex.app.service.CaptureService
import com.gallenex.app.ui.screens.countStatusLevels
import com.gallenex.app.update.OtaUpdateManager
import com.gallenex.app.upload.UploadQueueManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * All collectors and loops run in viewModelScope, so they stop when the view model is cleared. The
 * application context is used for system services and receiver registration, so these
 * registrations outlive any single activity until onCleared removes them.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val timerRepository: TimerRepository,
    private val tokenRepository: TokenRepository,
    private val configRepository: ConfigRepository,
    private val cameraRepository: CameraRepository,
    private val uploadQueueManager: UploadQueueManager,
    private val dslrCaptureManager: DslrCaptureManager,
    private val testShotRepository: TestShotRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    companion object {
        private const val TAG = "HomeViewModel"
        /**
         * Period of the loop that re-derives isConnected and lastSyncAgo, so the "ago" text keeps
         * ageing even when no network or config event arrives.
         */
        private const val CONNECTION_CHECK_INTERVAL_MS = 10_000L
        /**
         * Period of the combined poll that re-reads runtime permissions and DSLR status; the DSLR
         * fields in the UI can therefore lag the hardware by up to this long.
         */
        private const val PERMISSION_CHECK_INTERVAL_MS = 5_000L
    }

    /**
     * Single source of screen state. Every writer uses update with copy, which applies the change
     * atomically, so collectors, loops and callbacks running on different threads change only
     * their own fields without losing each other's writes.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Kept apart from the main state so the test-shot dialog has its own lifecycle: Idle until a
     * shot is triggered, then Capturing, Success or Error until dismissTestShotResult resets it.
     */
    private val _dslrTestShotState = MutableStateFlow<DslrTestShotState>(DslrTestShotState.Idle)
    val dslrTestShotState: StateFlow<DslrTestShotState> = _dslrTestShotState.asStateFlow()

    /**
     * True only while a network reports INTERNET, and VALIDATED as well except right after
     * onAvailable. updateConnectionStatus reports disconnected whenever this is false.
     */
    private var hasNetworkConnectivity = false
    /**
     * Set once the first non-null view config arrives and never cleared. The network callbacks use
     * it to decide whether regaining a network counts as a sync.
     */
    private var hasReceivedConfig = false
    /**
     * Zero means no sync has been recorded yet, which updateConnectionStatus shows as disconnected
     * with no "ago" text.
     */
    private var lastSyncTimeMs: Long = 0L
    /**
     * Kept so onCleared can unregister the same callback instance that was registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var batteryReceiver: BroadcastReceiver? = null

    /**
     * Built directly from the application context; it is used for the availability check on each
     * config emission and for the install in triggerOtaUpdate.
     */
    private val otaUpdateManager = OtaUpdateManager(context)

    /**
     * Order matters here: registerNetworkCallback sets hasNetworkConnectivity before
     * observeViewConfig starts collecting, so a config that arrives at once can already stamp
     * lastSyncTimeMs. The monitoring loops start last and run their first pass without an initial
     * delay.
     */
    init {
        loadTokenInfo()
        checkDeviceOwnerStatus()
        registerNetworkCallback()
        registerBatteryReceiver()
        observeViewConfig()
        observeTimerSettings()
        observeMobileConfig()
        observeUploadQueueStats()
        observeCameraConfig()
        startPermissionMonitoring()
        startConnectionMonitoring()
    }

    private fun observeUploadQueueStats() {
        viewModelScope.launch {
            // collectLatest cancels handling of an older emission when a newer one arrives;
            // because the handler is a single state copy, in practice every emission is applied.
            uploadQueueManager.stats.collectLatest { stats ->
                _uiState.update {
                    it.copy(
                        isUploadOnline = stats.isOnline,
                        pendingUploadsCount = stats.pendingCount,
                        failedUploadsCount = stats.failedCount
                    )
                }
            }
        }
    }

    private fun observeCameraConfig() {
        viewModelScope.launch {
            // Mirrors the stored camera mode into the UI, so a change made elsewhere, or by
            // setCameraMode, shows up here too.
            cameraRepository.observeCameraConfig().collectLatest { config ->
                _uiState.update {
                    it.copy(cameraMode = config.mode)
                }
                Log.d(TAG, "Camera mode updated: ${config.mode}")
            }
        }
    }

    private fun checkDslrStatus() {
        // Called every 5 s from startPermissionMonitoring. It reads connection, camera info and
        // parameters from the manager, then writes the state only if something it compares has
        // changed.
        Log.d(TAG, "checkDslrStatus() called, manager=${dslrCaptureManager.hashCode()}")
        try {
            val isConnected = dslrCaptureManager.isDslrConnected()
            val cameraInfo = dslrCaptureManager.getConnectedCameraInfo()
            val modelName = cameraInfo?.model

            // Check if parameters are loaded
            val params = dslrCaptureManager.parameters.value

            // Only show loading state if camera is connected but params not loaded yet
            val isLoading = isConnected && params == null

            // Get error and warning counts
            // Only count warnings if parameters are loaded
            val (errorCount, warningCount) = if (isConnected && params != null) {
                // Counts are taken only when the camera is connected and its parameters are
                // loaded; in every other case both are 0, so a disconnected or still-loading
                // camera never shows stale warnings.
                countStatusLevels(params)
            } else {
                Pair(0, 0)
            }

            Log.d(TAG, "DSLR check: connected=$isConnected, model=$modelName, paramsLoading=$isLoading, errors=$errorCount, warnings=$warningCount")

            // Check if state changed
            val stateChanged = _uiState.value.isDslrConnected != isConnected ||
                               _uiState.value.isDslrParamsLoading != isLoading ||
                               _uiState.value.dslrErrorCount != errorCount ||
                               _uiState.value.dslrWarningCount != warningCount

            // dslrModel is not part of this comparison, so a new model name reaches the UI only
            // together with a change in connection, loading or counts.
            if (stateChanged) {
                Log.i(TAG, "DSLR status CHANGED: connected=$isConnected, model=$modelName, paramsLoading=$isLoading, errors=$errorCount, warnings=$warningCount")
                _uiState.update {
                    it.copy(
                        isDslrConnected = isConnected,
                        isDslrParamsLoading = isLoading,
                        dslrModel = modelName,
                        dslrErrorCount = errorCount,
                        dslrWarningCount = warningCount
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception from the manager is logged and the previous DSLR fields stay as they
            // were until the next poll 5 s later.
            Log.e(TAG, "Error checking DSLR status", e)
        }
    }

    private fun loadTokenInfo() {
        // Missing saved values become empty strings, so the UI state never holds null for token or
        // viewId.
        val token = tokenRepository.getSavedToken() ?: ""
        val viewId = tokenRepository.getSavedViewId() ?: ""

        _uiState.update {
            it.copy(
                token = token,
                viewId = viewId
            )
        }
    }

    private fun checkDeviceOwnerStatus() {
        // Read once at init; afterwards only removeKioskMode changes isDeviceOwner, so a
        // device-owner change made outside this class is not picked up.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val isDeviceOwner = dpm.isDeviceOwnerApp(context.packageName)

        _uiState.update {
            it.copy(isDeviceOwner = isDeviceOwner)
        }

        Log.d(TAG, "Device Owner status: $isDeviceOwner")
    }

    private fun registerNetworkCallback() {
        // The initial state is read synchronously before the callback is registered, so
        // hasNetworkConnectivity is correct even before the first callback fires.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Check initial network state
        hasNetworkConnectivity = isNetworkAvailable(connectivityManager)
        Log.d(TAG, "Initial network connectivity: $hasNetworkConnectivity")

        // The request filters only on INTERNET; validation is checked inside the callbacks and in
        // isNetworkAvailable.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Sets connectivity to true without checking VALIDATED. It counts as a sync only after
            // config has been received, and it refreshes the status text at once instead of
            // waiting for the 10 s loop.
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available")
                hasNetworkConnectivity = true
                if (hasReceivedConfig) {
                    lastSyncTimeMs = System.currentTimeMillis()
                    Log.d(TAG, "Network restored - updated lastSyncTimeMs=$lastSyncTimeMs")
                }
                updateConnectionStatus()
            }

            override fun onLost(network: Network) {
                // Check if we still have any network connectivity
                val stillConnected = isNetworkAvailable(connectivityManager)
                Log.d(TAG, "Network lost - checking if still connected: $stillConnected")
                hasNetworkConnectivity = stillConnected
                // Only isConnected is cleared here. lastSyncAgo is reset by the next
                // updateConnectionStatus pass, at most 10 s later.
                if (!stillConnected) {
                    _uiState.update { it.copy(isConnected = false) }
                }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Also check VALIDATED capability which confirms actual internet access
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                Log.d(TAG, "Network capabilities changed: internet=$hasInternet, validated=$hasValidated")

                val wasConnected = hasNetworkConnectivity
                // Connectivity here requires both capabilities. A network that has INTERNET but is
                // not yet validated (for example behind a captive portal) counts as disconnected.
                hasNetworkConnectivity = hasInternet && hasValidated

                // If we just got validated connectivity and have received config, update sync time
                if (!wasConnected && hasNetworkConnectivity && hasReceivedConfig) {
                    lastSyncTimeMs = System.currentTimeMillis()
                    Log.d(TAG, "Network validated - updated lastSyncTimeMs=$lastSyncTimeMs")
                }

                updateConnectionStatus()
            }
        }

        // The not-null assertion holds because the field was assigned just above.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
    }

    private fun registerBatteryReceiver() {
        Log.d(TAG, "Registering battery receiver...")

        // Get initial charger state
        val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        Log.d(TAG, "Initial battery intent: $batteryStatus")
        // registerReceiver with a null receiver returns the current sticky ACTION_BATTERY_CHANGED
        // intent, or null, which gives the charger state before any power event arrives.
        updateChargerStatus(batteryStatus)

        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                Log.d(TAG, "Power event received: ${intent.action}")
                // Any action other than POWER_CONNECTED, and the filter allows only DISCONNECTED,
                // yields false. Unlike updateChargerStatus, this writes unconditionally.
                val connected = intent.action == Intent.ACTION_POWER_CONNECTED
                Log.i(TAG, "Charger status from event: connected=$connected")
                _uiState.update { it.copy(isChargerConnected = connected) }
            }
        }

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }

        // Use RECEIVER_NOT_EXPORTED flag for Android 13+ (API 33)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Power broadcasts come from the system, which can still deliver them to a receiver
            // that is not exported.
            context.registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            Log.d(TAG, "Battery receiver registered with RECEIVER_NOT_EXPORTED")
        } else {
            context.registerReceiver(batteryReceiver, filter)
            Log.d(TAG, "Battery receiver registered (legacy)")
        }
    }

    private fun updateChargerStatus(batteryStatus: Intent?) {
        // A missing intent or extra falls back to -1, which matches no status or plug constant, so
        // the result is false.
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL

        // Also check plugged status
        val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        val isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                       plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                       plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS

        // Either signal is enough. For example, status DISCHARGING with plugged USB still gives
        // true, and status FULL with plugged 0 also gives true.
        val charging = isCharging || isPlugged
        Log.d(TAG, "updateChargerStatus: status=$status, chargePlug=$plugged, isCharging=$isCharging, isPluggedIn=$isPlugged, result=$charging")

        // The state is written and logged only on an actual change, so repeated calls with the
        // same result cause no emission.
        if (_uiState.value.isChargerConnected != charging) {
            Log.i(TAG, "Charger status CHANGED: connected=$charging (was ${_uiState.value.isChargerConnected})")
            _uiState.update { it.copy(isChargerConnected = charging) }
        }
    }

    private fun isNetworkAvailable(connectivityManager: ConnectivityManager): Boolean {
        // Returns false when there is no active network or the system returns no capabilities for
        // it.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Check both INTERNET and VALIDATED capabilities
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun observeViewConfig() {
        viewModelScope.launch {
            // Emits null when there is no view config. Null still updates the UI (capturing and
            // upload-blocked both false) but does not count as a sync.
            timerRepository.observeViewConfig().collectLatest { config ->
                Log.d(TAG, "ViewConfig received: config=${config != null}, hasNetwork=$hasNetworkConnectivity")

                // Mark that we received config
                if (config != null) {
                    // Never reset to false, even if later emissions are null.
                    hasReceivedConfig = true

                    // Update sync time immediately when config is received and we have network
                    if (hasNetworkConnectivity) {
                        // When no network is up at this point, the first sync is stamped later by
                        // onAvailable or by the validated transition in onCapabilitiesChanged.
                        lastSyncTimeMs = System.currentTimeMillis()
                        Log.d(TAG, "Updated lastSyncTimeMs=$lastSyncTimeMs")
                    }
                }

                _uiState.update { state ->
                    state.copy(
                        isCapturing = config?.capturing ?: false,
                        isUploadBlocked = config?.uploadBlocked ?: false
                    )
                }
            }
        }
    }

    private fun startConnectionMonitoring() {
        // The first pass runs immediately, then every 10 s for the life of the view model.
        viewModelScope.launch {
            while (isActive) {
                updateConnectionStatus()
                delay(CONNECTION_CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * Derives isConnected and lastSyncAgo from the shared fields. Example: a last sync 150 s ago
     * gives diffSeconds 150 and diffMinutes 2, so "2 minutes ago" and connected. At 61 s the
     * result is "1 minute ago", and at 3600 s it is "over an hour ago".
     */
    private fun updateConnectionStatus() {
        if (!hasNetworkConnectivity) {
            _uiState.update {
                it.copy(
                    isConnected = false,
                    lastSyncAgo = null
                )
            }
            return
        }

        // Network is up but no sync has been recorded yet, for example before the first config
        // arrives.
        if (lastSyncTimeMs == 0L) {
            _uiState.update {
                it.copy(
                    isConnected = false,
                    lastSyncAgo = null
                )
            }
            return
        }

        val diffMs = System.currentTimeMillis() - lastSyncTimeMs
        val diffSeconds = diffMs / 1000
        val diffMinutes = diffSeconds / 60

        val syncText = when {
            diffSeconds < 60 -> "just now"
            diffMinutes == 1L -> "1 minute ago"
            diffMinutes < 60 -> "$diffMinutes minutes ago"
            else -> "over an hour ago"
        }

        // Show connected if we have network and synced within last 5 minutes
        val isRecentlySynced = hasNetworkConnectivity && diffMinutes < 5

        // The connected threshold uses whole minutes. At 299 s diffMinutes is 4, so connected; at
        // 300 s it is 5, so the text reads "5 minutes ago" and isConnected is false.
        _uiState.update {
            it.copy(
                isConnected = isRecentlySynced,
                lastSyncAgo = syncText
            )
        }
    }

    private fun observeTimerSettings() {
        // Observe timer settings
        viewModelScope.launch {
            // Recomputes the interval label, fallback interval and schedule indicator on each
            // timer-settings emission.
            timerRepository.observeTimerSettings().collectLatest { timerSettings ->
                // Only calculate countdown if actually capturing and have valid timer settings
                val nextCaptureCountdown = if (_uiState.value.isCapturing && timerSettings != null) {
                    // Uses isCapturing as it stands when the settings arrive; a later capturing
                    // change from observeViewConfig does not rebuild this text until timer
                    // settings emit again.
                    calculateNextCaptureCountdown(timerSettings.interval)
                } else {
                    null
                }

                // Calculate if schedule has active time ranges to display
                val hasTimeRanges = if (timerSettings != null) {
                    val schedule = timerSettings.schedule
                    Log.d(TAG, "Schedule enabled=${schedule.enabled}, mode=${schedule.mode}")

                    val allRanges = schedule.timeRanges.map { "${it.start}-${it.end}" }
                    Log.d(TAG, "TimeRanges: $allRanges")

                    // Only show indicator if schedule is ENABLED and has active ranges
                    if (schedule.enabled) {
                        // In "advanced" mode the ranges of all daily schedules are pooled; any
                        // other mode uses the flat list.
                        val ranges = if (schedule.mode == "advanced") {
                            schedule.dailySchedules.flatMap { it.timeRanges }
                        } else {
                            schedule.timeRanges
                        }
                        // A range counts only if it is not a whole day. 00:00-24:00 and
                        // 00:00-23:59 are ignored, while 06:00-20:00 or 00:00-18:00 set the flag.
                        // An empty list gives false.
                        val result = ranges.any { range ->
                            range.start != "00:00" ||
                            (range.end != "24:00" && range.end != "23:59")
                        }
                        Log.d(TAG, "hasTimeRanges result: $result")
                        result
                    } else {
                        false
                    }
                } else {
                    false
                }

                // With no settings the interval falls back to 30 and both the label and the
                // indicator are cleared.
                _uiState.update { state ->
                    state.copy(
                        nextCaptureIn = nextCaptureCountdown,
                        captureInterval = timerSettings?.interval ?: 30,
                        hasTimeRanges = hasTimeRanges
                    )
                }
            }
        }

        // Update countdown display every second
        viewModelScope.launch {
            // Runs for the view model's lifetime, waiting one second before each call.
            while (isActive) {
                delay(1000) // Update every second
                updateNextCaptureCountdown()
            }
        }
    }

    /**
     * Formats the configured interval rather than a live countdown. For example, 90 gives "every
     * 1m 30s", 120 gives "every 2m", 45 gives "every 45s" and 0 gives "every 0s".
     */
    private fun calculateNextCaptureCountdown(intervalSeconds: Int): String {
        // Simple interval-based countdown - show configured interval
        val minutes = intervalSeconds / 60
        val seconds = intervalSeconds % 60

        return when {
            minutes > 0 && seconds > 0 -> "every ${minutes}m ${seconds}s"
            minutes > 0 -> "every ${minutes}m"
            else -> "every ${seconds}s"
        }
    }

    private fun updateNextCaptureCountdown() {
        // No-op: countdown display is set by observeTimerSettings
    }

    private fun startPermissionMonitoring() {
        // Permissions are checked before DSLR status on each pass, then the loop waits 5 s. An
        // exception in checkDslrStatus is caught there, so the loop keeps running.
        viewModelScope.launch {
            Log.d(TAG, "Permission/DSLR monitoring loop started")
            while (isActive) {
                Log.d(TAG, "Loop iteration: checking permissions and DSLR")
                checkPermissions()
                Log.d(TAG, "Permissions checked, now checking DSLR")
                checkDslrStatus()
                Log.d(TAG, "DSLR checked, waiting ${PERMISSION_CHECK_INTERVAL_MS}ms")
                delay(PERMISSION_CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * Also runs every 5 s from the monitoring loop and can be called directly for an immediate
     * refresh. Example: camera granted, notifications denied, battery optimization active and
     * install allowed gives allGranted false and missingPermissionsCount 2.
     */
    fun checkPermissions() {
        // Check Camera Permission
        val cameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        // Check Notification Permission (Android 13+)
        val notificationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true // Notifications always allowed on older versions
        }

        // Check Battery Optimization
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True means the app is exempt from battery optimization, which is what the UI field
        // isBatteryOptimizationDisabled reports.
        val batteryOptimizationIgnored = powerManager.isIgnoringBatteryOptimizations(context.packageName)

        // Check "Install unknown apps" permission (Android 8+)
        val installPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Install permission has no field of its own in the state; it shows only through
            // hasAllPermissions and the missing count.
            context.packageManager.canRequestPackageInstalls()
        } else {
            true // Not required on older versions
        }

        val allGranted = cameraPermission && notificationPermission && batteryOptimizationIgnored && installPermission

        // Count missing permissions (only the 4 main ones)
        val missingCount = listOf(
            cameraPermission,
            notificationPermission,
            batteryOptimizationIgnored,
            installPermission
        ).count { !it }

        _uiState.update {
            it.copy(
                hasCameraPermission = cameraPermission,
                hasNotificationPermission = notificationPermission,
                isBatteryOptimizationDisabled = batteryOptimizationIgnored,
                hasAllPermissions = allGranted,
                missingPermissionsCount = missingCount
            )
        }

        Log.d(
            TAG,
            "Permissions: camera=$cameraPermission, notification=$notificationPermission, " +
            "batteryOpt=$batteryOptimizationIgnored, installPkgs=$installPermission, all=$allGranted"
        )
    }

    /**
     * Credentials are read first because clearToken would erase them. The capture service is
     * stopped and local credentials cleared synchronously, and only the remote status clear is
     * asynchronous.
     */
    fun disconnect() {
        // Get credentials before clearing
        val userId = tokenRepository.getSavedUserId()
        val projectId = tokenRepository.getSavedProjectId()
        val viewId = tokenRepository.getSavedViewId()

        // Stop capture service
        CaptureService.stop(context)

        // Clear local credentials immediately
        tokenRepository.clearToken()
        Log.i(TAG, "Device disconnected locally")

        // Clear androidStatus in Firestore using captured credentials
        if (userId != null && projectId != null && viewId != null) {
            // Runs in viewModelScope, so it is cancelled if the view model is cleared first. A
            // failure is only logged and the local disconnect stays in effect.
            viewModelScope.launch {
                val result = timerRepository.clearAndroidStatusWithCredentials(userId, projectId, viewId)
                if (result.isFailure) {
                    Log.w(TAG, "Failed to clear androidStatus in Firestore")
                } else {
                    Log.i(TAG, "Android status cleared in Firestore")
                }
            }
        } else {
            // If any of the three IDs was missing, nothing is sent remotely, but the local
            // disconnect has already happened.
            Log.w(TAG, "Cannot clear androidStatus: missing credentials")
        }
    }

    private fun observeMobileConfig() {
        viewModelScope.launch {
            configRepository.observeConfig().collectLatest { config ->
                val updateAvailable = otaUpdateManager.isUpdateAvailable(config)

                _uiState.update { state ->
                    state.copy(
                        otaVersionCode = config.otaVersionCode,
                        isOtaEnabled = config.otaEnabled,
                        isUpdateAvailable = updateAvailable
                    )
                }

                Log.d(TAG, "OTA config: enabled=${config.otaEnabled}, version=${config.otaVersionCode}, available=$updateAvailable")
            }
        }
    }

    fun setCameraMode(mode: CameraMode) {
        viewModelScope.launch {
            try {
                // The UI field is set only after the repository call returns without throwing. On
                // failure the mode shown stays as it was.
                cameraRepository.setCameraMode(mode)
                _uiState.update { it.copy(cameraMode = mode) }
                Log.i(TAG, "Camera mode set to: ${mode.value}")
            } catch (e: Exception) {
                Log.e(TAG, "Error setting camera mode", e)
            }
        }
    }

    fun triggerOtaUpdate() {
        // Shows the updating indicator for the whole check-and-install call; the returned result
        // is only logged, not placed in state.
        viewModelScope.launch {
            // isUpdating is reset once a result is returned or an exception is thrown.
            _uiState.update { it.copy(isUpdating = true) }
            Log.i(TAG, "Starting OTA update...")

            try {
                val config = configRepository.getCurrentConfig()
                val result = otaUpdateManager.checkAndInstallUpdate(config)

                Log.i(TAG, "OTA update result: $result")
                _uiState.update { it.copy(isUpdating = false) }
            } catch (e: Exception) {
                Log.e(TAG, "OTA update failed", e)
                _uiState.update { it.copy(isUpdating = false) }
            }
        }
    }

    fun removeKioskMode() {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        // Only a device-owner app may clear itself, so the call is skipped otherwise and
        // isDeviceOwner is left unchanged.
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            Log.i(TAG, "Removing kiosk mode (clearing Device Owner)...")
            try {
                // Clear device owner to remove kiosk restrictions
                dpm.clearDeviceOwnerApp(context.packageName)
                Log.i(TAG, "Device Owner cleared - kiosk mode removed")

                // Update UI state
                _uiState.update { it.copy(isDeviceOwner = false) }
            } catch (e: Exception) {
                Log.e(TAG, "Error removing kiosk mode", e)
            }
        } else {
            Log.w(TAG, "Cannot remove kiosk mode - not Device Owner")
        }
    }

    fun rebootDevice() {
        Log.i(TAG, "Rebooting device...")
        // A false result is logged as not being device owner; nothing in the state changes either
        // way.
        val success = TimelapseDeviceAdminReceiver.rebootDevice(context)
        if (!success) {
            Log.w(TAG, "Failed to reboot device - not Device Owner")
        }
    }

    /**
     * Trigger a DSLR test shot.
     * Only available when DSLR is connected.
     */
    fun triggerDslrTestShot() {
        // Check if DSLR is connected
        if (!_uiState.value.isDslrConnected) {
            // Relies on isDslrConnected from the 5 s poll, so this check can be up to one poll
            // interval out of date.
            Log.w(TAG, "Cannot trigger test shot - DSLR not connected")
            _dslrTestShotState.value = DslrTestShotState.Error("DSLR not connected")
            return
        }

        // Check if already capturing
        if (_dslrTestShotState.value is DslrTestShotState.Capturing) {
            // Capturing is the only in-progress state; Success or Error allow a new shot without
            // dismissing first.
            Log.w(TAG, "Test shot already in progress")
            return
        }

        viewModelScope.launch {
            // Set inside the coroutine, then replaced by each phase the capture manager reports
            // through the callback below.
            _dslrTestShotState.value = DslrTestShotState.Capturing("capturing")
            Log.i(TAG, "Starting DSLR test shot...")

            try {
                // Capture photo into the cache directory
                val result = dslrCaptureManager.captureDslrPhoto(
                    outputDir = context.cacheDir,
                    downloadRaw = false,  // JPEG only; completion is confirmed after we've processed it
                    photoId = "dslr_test_shot"
                ) { phase ->
                    // Progress callback - update UI
                    Log.d(TAG, "DSLR test shot phase: $phase")
                    // The phase string from the manager becomes the Capturing payload shown to the
                    // UI.
                    _dslrTestShotState.value = DslrTestShotState.Capturing(phase)
                }

                // Failures returned in the Result go to onFailure, while exceptions thrown by the
                // call itself fall to the catch block below.
                result.fold(
                    onSuccess = { captureResult ->
                        Log.i(TAG, "DSLR test shot captured: ${captureResult.jpegFile.absolutePath}")

                        // Read the captured photo file
                        val photoFile = captureResult.jpegFile
                        if (photoFile.exists()) {
                            // Get model name from UI state
                            val modelName = _uiState.value.dslrModel ?: "DSLR"

                            // Extract metadata using TestShotRepository
                            val metadata = testShotRepository.extractMetadata(photoFile, modelName)

                            // The same photo id passed to captureDslrPhoto is confirmed below, and
                            // only after metadata has been extracted from the existing file.
                            _dslrTestShotState.value = DslrTestShotState.Success(
                                photoFile = photoFile,
                                metadata = metadata
                            )
                            Log.i(TAG, "Test shot success with metadata: $metadata")

                            // Confirm upload complete after we've read the file
                            dslrCaptureManager.confirmUploadComplete("dslr_test_shot")
                        } else {
                            // When the file is missing, confirmUploadComplete is not called for
                            // this shot.
                            _dslrTestShotState.value = DslrTestShotState.Error("Photo file not found")
                            Log.e(TAG, "Test shot file not found")
                        }
                    },
                    onFailure = { error ->
                        Log.e(TAG, "DSLR test shot failed", error)
                        _dslrTestShotState.value = DslrTestShotState.Error(
                            error.message ?: "Capture failed"
                        )
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Exception during DSLR test shot", e)
                // A null exception message falls back to a generic text, so the Error state always
                // carries a non-null string.
                _dslrTestShotState.value = DslrTestShotState.Error(
                    e.message ?: "Unknown error"
                )
            }
        }
    }

    /**
     * Dismiss the test shot result dialog.
     */
    fun dismissTestShotResult() {
        // Returning to Idle closes the dialog and allows a new test shot.
        _dslrTestShotState.value = DslrTestShotState.Idle
    }

    /**
     * Undoes the two system registrations from init. Each unregister is wrapped in its own try, so
     * a failure on the network side still lets the battery receiver be removed.
     */
    override fun onCleared() {
        super.onCleared()
        networkCallback?.let {
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(it)
                Log.d(TAG, "Network callback unregistered")
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering network callback", e)
            }
        }
        // Cleared so the callback object, which captures this view model, is no longer referenced.
        networkCallback = null

        // Unregister battery receiver
        batteryReceiver?.let {
            try {
                context.unregisterReceiver(it)
                Log.d(TAG, "Battery receiver unregistered")
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering battery receiver", e)
            }
        }
        batteryReceiver = null
    }
}
