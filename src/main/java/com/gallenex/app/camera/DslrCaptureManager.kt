package com.gallenex.app.camera

import android.content.Context
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.gallenex.app.TimelapseApplication
import com.gallenex.app.analytics.FirebaseDslrAnalytics
import com.gallenex.app.data.model.DslrCameraParametersSnapshot
import com.gallenex.app.data.model.DslrStatus
import com.gallenex.app.util.DeviceOwnerUsbHelper
import com.gallenex.app.util.UpdateRecoveryHelper
import com.gallenex.camera.dslr.api.CameraInfo
import com.gallenex.camera.dslr.api.CameraParameters
import com.gallenex.camera.dslr.api.ConnectionState
import com.gallenex.camera.dslr.api.DslrCamera
import com.gallenex.camera.dslr.api.DslrCameraFactory
import com.gallenex.camera.dslr.api.DslrError
import java.io.File
import java.io.FileNotFoundException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class DslrCaptureManager @Inject constructor(
    private val context: Context,
    private val updateRecoveryHelper: UpdateRecoveryHelper,
) {
    companion object {
        private const val TAG = "DslrCaptureManager"

        // Reconnection backoff: 5s -> 15s -> 30s -> 1m -> 2m -> 5m (max)
        private val BACKOFF_DELAYS_MS = longArrayOf(5000, 15000, 30000, 60000, 120000, 300000)

        // Post-update delay: 60 seconds before DSLR initialization
        // This reduces the risk of triggering Huawei's Smart Recovery mechanism
        private const val POST_UPDATE_DELAY_MS = 60_000L

        // Consecutive capture failures before a reconnection is forced
        private const val MAX_CONSECUTIVE_FAILURES = 3

        // Jitter percentage for reconnection delays (0.2 = 20%)
        private const val JITTER_FACTOR = 0.2
    }

    private val dslrAnalytics = FirebaseDslrAnalytics(FirebaseAnalytics.getInstance(context))
    private val dslrCamera: DslrCamera = DslrCameraFactory.create(context, dslrAnalytics)

    // Job for the delayed startup
    private var startupDelayJob: Job? = null
    private var startupDelayEndsAt = 0L
    var isStartupDelayed = false
        private set

    // Collector of connection state changes, replaced on each start()
    private var stateCollectorJob: Job? = null

    // Connection state tracking for heartbeat reporting
    private var wasConnected = false

    // Last disconnect info for heartbeat tracking
    private var lastDisconnectedAt: Timestamp? = null
    private var lastDisconnectReason: String? = null

    // Reconnection backoff state
    private var reconnectionAttempts = 0
    private var lastReconnectionAttemptTime = 0L
    private var pendingReconnectionJob: Job? = null
    private var isInBackoffPeriod = false

    // Failure tracking for forced reconnection
    private var consecutiveFailures = 0
    private var lastForceDisconnectTime = 0L

    val connectionState: StateFlow<ConnectionState> = dslrCamera.connectionState
    val parameters: StateFlow<CameraParameters?> = dslrCamera.parameters

    private val _isCapturing = MutableStateFlow(false)
    val isCapturing: StateFlow<Boolean> = _isCapturing

    // Pending deletes after upload confirmation (photoId -> delete action)
    private val pendingDeletes = mutableMapOf<String, suspend () -> Result<Unit>>()

    /**
     * SupervisorJob keeps one failed child from cancelling the other background jobs here. Nothing
     * cancels this scope, so it lives as long as the singleton.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Start the DSLR capture manager.
     * After app updates or crash loops, waits 60s before initializing USB so that
     * Huawei's Smart Recovery mechanism is not triggered.
     */
    fun start() {
        Log.d(TAG, "Starting DSLR capture manager")

        // Check for PTP database updates in the background (non-blocking)
        scope.launch {
            checkForDatabaseUpdates()
        }

        // Enable Device Owner auto-grant if available
        DeviceOwnerUsbHelper.createPermissionGranter(context)?.let { granter ->
            Log.i(TAG, "Device Owner detected - enabling USB permission auto-grant")
            dslrCamera.setUsbPermissionGranter(granter)
        }

        // Check if we should delay DSLR initialization
        // - shouldDelayDslrInit(): UpdateRecoveryHelper flag
        // - post-update or crash-loop recovery flags from TimelapseApplication
        val helperDelay = updateRecoveryHelper.shouldDelayDslrInit()
        val appRecovery = TimelapseApplication.isPostUpdateRecovery ||
            TimelapseApplication.isInCrashLoop
        val shouldDelay = helperDelay || appRecovery
        val delayMs = if (shouldDelay) POST_UPDATE_DELAY_MS else 0L

        Log.d(TAG, "Recovery check: helper=$helperDelay, " +
            "app=$appRecovery, delay=$shouldDelay")

        if (shouldDelay) {
            isStartupDelayed = true
            startupDelayEndsAt = System.currentTimeMillis() + delayMs
            Log.i(TAG, "🔄 POST-UPDATE RECOVERY: Delaying DSLR init by ${delayMs / 1000}s")
            Log.i(TAG, "   → This prevents Huawei Smart Recovery from triggering")
            // isStartupDelayed stays true until the delay ends, so requestPermission ignores
            // permission requests from the camera module during this window.
            startupDelayJob = scope.launch {
                delay(delayMs)
                Log.i(TAG, "🔄 POST-UPDATE RECOVERY: Delay complete, starting DSLR detection")
                isStartupDelayed = false
                startDslrCamera()
                // Clear the recovery period after successful startup
                updateRecoveryHelper.clearRecoveryPeriod()
            }
        } else {
            // Start USB monitoring and auto-detect in the dslr-camera module
            Log.d(TAG, "Normal startup - no delay needed")
            startDslrCamera()
        }

        // Track connection state changes for heartbeat reporting
        stateCollectorJob?.cancel()
        stateCollectorJob = scope.launch {
            connectionState.collect { state ->
                trackConnectionState(state)
            }
        }
    }

    private fun startDslrCamera() {
        dslrCamera.start()
    }

    /**
     * Get remaining startup delay time in milliseconds.
     * Returns 0 if startup is not delayed.
     */
    fun getRemainingStartupDelayMs(): Long {
        if (!isStartupDelayed) return 0L

        return (startupDelayEndsAt - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    /**
     * Check for and apply any available PTP device database updates.
     * This runs in the background and doesn't block DSLR detection.
     */
    private suspend fun checkForDatabaseUpdates() {
        // Errors are caught here because an exception thrown in a job on the SupervisorJob scope
        // would otherwise go to the uncaught handler, not to this method's caller.
        try {
            val updater = PtpDatabaseUpdater(context)
            updater.checkForUpdates().fold(
                onSuccess = { result ->
                    when (result) {
                        is PtpDatabaseUpdater.UpdateResult.Updated -> {
                            Log.i(TAG, "PTP database updated: ${result.fromVersion} -> ${result.toVersion}")
                        }
                        is PtpDatabaseUpdater.UpdateResult.AlreadyUpToDate -> {
                            Log.d(TAG, "PTP database already up to date: ${result.version}")
                        }
                        is PtpDatabaseUpdater.UpdateResult.NoUpdateAvailable -> {
                            Log.d(TAG, "No PTP database update available in Remote Config")
                        }
                    }
                },
                onFailure = { error ->
                    Log.w(TAG, "Failed to check for PTP database updates", error)
                }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Error checking for PTP database updates", e)
        }
    }

    /**
     * Track connection state changes for heartbeat reporting.
     */
    private fun trackConnectionState(state: ConnectionState) {
        when (state) {
            is ConnectionState.Connected -> {
                wasConnected = true
                // Reset backoff on successful connection
                resetReconnectionBackoff()
                Log.d(TAG, "DSLR connected: ${state.cameraInfo.model}")
            }
            is ConnectionState.Disconnected -> {
                // A disconnect or error is recorded only after a connection, so repeated
                // Disconnected or Error states keep the first reason and time instead of
                // overwriting them.
                if (wasConnected) {
                    lastDisconnectedAt = Timestamp.now()
                    lastDisconnectReason = "usb_disconnected"
                    wasConnected = false
                    Log.i(TAG, "DSLR disconnected: $lastDisconnectReason at $lastDisconnectedAt")
                }
            }
            is ConnectionState.Error -> {
                if (wasConnected) {
                    lastDisconnectedAt = Timestamp.now()
                    lastDisconnectReason = "error"
                    wasConnected = false
                    Log.i(TAG, "DSLR error: ${state.error.message} at $lastDisconnectedAt")
                }
            }
            else -> {
                // Other states don't indicate disconnection
            }
        }
    }

    /**
     * Stop the DSLR capture manager and clean up resources.
     */
    fun stop() {
        Log.d(TAG, "Stopping DSLR capture manager")

        // Cancel any pending delayed startup
        startupDelayJob?.cancel()
        startupDelayJob = null

        // Cancel any pending reconnection
        pendingReconnectionJob?.cancel()
        pendingReconnectionJob = null

        isStartupDelayed = false
        isInBackoffPeriod = false
        dslrCamera.stop()
        pendingDeletes.clear()
    }

    /**
     * Reset USB/DSLR connection state for recovery purposes.
     */
    fun resetForRecovery() {
        Log.i(TAG, "🔄 Performing full USB/DSLR reset for recovery")

        // Full stop and clear state
        stop()

        // Reset reconnection tracking
        lastDisconnectedAt = null
        lastDisconnectReason = null
        wasConnected = false
        consecutiveFailures = 0
        reconnectionAttempts = 0
        lastReconnectionAttemptTime = 0L
        lastForceDisconnectTime = 0L

        Log.i(TAG, "   → USB/DSLR state fully reset")
    }

    /**
     * Check if a DSLR is currently connected.
     */
    fun isDslrConnected(): Boolean {
        return connectionState.value is ConnectionState.Connected
    }

    /**
     * Get current camera info if connected.
     */
    fun getConnectedCameraInfo(): CameraInfo? {
        val state = connectionState.value
        return if (state is ConnectionState.Connected) state.cameraInfo else null
    }

    /**
     * Request USB permission for the DSLR.
     * Uses exponential backoff to prevent rapid reconnection attempts.
     */
    fun requestPermission() {
        // Only proceed if we're in a state that needs permission
        val currentState = connectionState.value
        if (currentState !is ConnectionState.WaitingPermission) {
            return
        }

        // If startup is delayed, don't request permission yet
        // The permission request will be handled after the delay completes
        if (isStartupDelayed) {
            Log.d(TAG, "Startup delayed - permission request will be handled after delay")
            return
        }

        // If we're already in backoff period, don't request again
        if (isInBackoffPeriod) {
            Log.d(TAG, "Already in backoff period, skipping redundant permission request")
            return
        }

        // Apply exponential backoff to prevent rapid reconnection attempts
        val now = System.currentTimeMillis()
        val timeSinceLastAttempt = now - lastReconnectionAttemptTime

        // Check if we should wait due to backoff (either time-based or failure-based)
        val shouldWaitDueToTime = timeSinceLastAttempt < 10_000 && reconnectionAttempts > 0
        // Set by the failure path in captureDslrPhoto; while a forced disconnect is newer than the
        // last attempt, every request goes through the backoff delay, even the first one after the
        // disconnect.
        val shouldWaitDueToFailures = lastForceDisconnectTime > lastReconnectionAttemptTime

        if (shouldWaitDueToTime || shouldWaitDueToFailures) {
            // The index is clamped to the last slot, so attempts past the table length keep
            // waiting about 300s. Example: reconnectionAttempts = 2 gives 30000 ms;
            // reconnectionAttempts = 9 gives 300000 ms.
            val backoffDelay = BACKOFF_DELAYS_MS[minOf(reconnectionAttempts, BACKOFF_DELAYS_MS.size - 1)]
            val jitteredDelay = applyJitter(backoffDelay)
            Log.i(TAG, "⏳ BACKOFF: Attempt #${reconnectionAttempts + 1}, waiting ${jitteredDelay / 1000}s before reconnection")

            isInBackoffPeriod = true
            pendingReconnectionJob?.cancel()
            // The attempt time and counter are updated only when the delay finishes, so a job
            // cancelled by stop() or resetReconnectionBackoff() leaves them unchanged.
            pendingReconnectionJob = scope.launch {
                delay(jitteredDelay)
                isInBackoffPeriod = false
                lastReconnectionAttemptTime = System.currentTimeMillis()
                reconnectionAttempts++

                // Re-check state is still WaitingPermission before requesting
                if (connectionState.value is ConnectionState.WaitingPermission) {
                    Log.d(TAG, "Backoff complete, requesting permission now")
                    dslrCamera.requestPermission()
                } else {
                    Log.d(TAG, "Connection state changed during backoff, skipping permission request")
                }
            }
            return
        }

        lastReconnectionAttemptTime = now
        reconnectionAttempts++

        Log.d(TAG, "Requesting USB permission (attempt #$reconnectionAttempts)")
        dslrCamera.requestPermission()
    }

    /**
     * Apply random jitter to a delay value.
     * Returns base delay +/- JITTER_FACTOR (e.g., 20% variation).
     */
    private fun applyJitter(baseDelayMs: Long): Long {
        // The range is inclusive on both ends, so 30000 ms gives jitterRange 6000 and a result
        // anywhere from 24000 to 36000 ms. A base below 5 ms gives a range of 0 and no jitter.
        val jitterRange = (baseDelayMs * JITTER_FACTOR).toLong()
        val jitter = Random.nextLong(-jitterRange, jitterRange + 1)
        return baseDelayMs + jitter
    }

    /**
     * Reset reconnection backoff.
     */
    fun resetReconnectionBackoff() {
        reconnectionAttempts = 0
        isInBackoffPeriod = false
        pendingReconnectionJob?.cancel()
        pendingReconnectionJob = null
        Log.d(TAG, "Reconnection backoff reset")
    }

    /**
     * Read current camera parameters.
     */
    suspend fun refreshParameters(): Result<CameraParameters> {
        return dslrCamera.readEssentialParameters()
    }

    /**
     * Capture a photo with the connected DSLR.
     * The photo files are returned, and the caller should call confirmUploadComplete()
     * after successful upload to trigger deletion from camera SD card.
     *
     * @param outputDir Local directory to save the photo files
     * @param downloadRaw Whether to download RAW file as well
     * @param photoId Unique identifier for this photo (used for delete confirmation)
     * @param onPhaseChange Optional callback for capture phase transitions
     */
    @Throws(FileNotFoundException::class)
    suspend fun captureDslrPhoto(
        outputDir: File,
        downloadRaw: Boolean,
        photoId: String,
        onPhaseChange: ((String) -> Unit)? = null,
    ): Result<DslrCaptureResult> {
        if (!isDslrConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        // This check-then-set is not atomic. It only stops overlapping captures when callers do
        // not run captureDslrPhoto concurrently on different threads.
        if (_isCapturing.value) {
            return Result.failure(DslrError.NotReady("Capture already in progress"))
        }

        _isCapturing.value = true

        try {
            Log.d(TAG, "Capturing DSLR photo (id=$photoId, raw=$downloadRaw)")

            // Use the dslr-camera module to capture and download
            val captureResult = dslrCamera.capture(
                outputDir,
                downloadRaw,
                onPhaseChange,
            )

            return captureResult.fold(
                onSuccess = { result ->
                    Log.i(TAG, "DSLR capture successful: ${result.jpegFile.name}")

                    // Reset failure counter on success
                    consecutiveFailures = 0

                    // Store the confirmation callback for later deletion after upload
                    pendingDeletes[photoId] = result.confirmDelete

                    // Convert to local DslrCaptureResult, keeping the capture metadata
                    Result.success(
                        DslrCaptureResult(
                            jpegFile = result.jpegFile,
                            rawFile = result.rawFile,
                            photoId = photoId,
                            metadata = result.metadata,
                        )
                    )
                },
                onFailure = { error ->
                    Log.e(TAG, "DSLR capture failed", error)

                    // Increment failure counter and force a reconnection after too many failures
                    consecutiveFailures++
                    if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                        Log.w(TAG, "Too many consecutive failures ($consecutiveFailures), forcing reconnection with backoff")
                        // The counter is reset before the disconnect, so the next three failures
                        // are needed to force another reconnection.
                        consecutiveFailures = 0
                        lastForceDisconnectTime = System.currentTimeMillis()
                        // Force disconnect in dslr-camera module
                        scope.launch { dslrCamera.disconnect() }
                    }

                    Result.failure(error)
                }
            )

        } finally {
            // This runs for success, failure and cancellation alike, so a thrown or cancelled
            // capture never leaves the manager stuck reporting a capture in progress.
            _isCapturing.value = false
        }
    }

    /**
     * Confirm that the photo was successfully uploaded and is safe to delete from camera.
     * This triggers deletion of the photo from the camera's SD card.
     *
     * @param photoId The photo ID from captureDslrPhoto()
     * @return Result of the delete operation
     */
    suspend fun confirmUploadComplete(photoId: String): Result<Unit> {
        // The action is removed before it runs, so a failed delete is not retried by a second call
        // with the same id. The second call returns success as if nothing were pending.
        val deleteAction = pendingDeletes.remove(photoId)

        if (deleteAction == null) {
            Log.w(TAG, "No pending delete for photoId: $photoId")
            return Result.success(Unit) // Not an error, just nothing to delete
        }

        Log.d(TAG, "Confirming upload complete, deleting from camera SD: $photoId")
        return deleteAction()
    }

    /**
     * Cancel a pending delete without executing it.
     * Call this if the photo was not uploaded successfully and should be kept on camera.
     *
     * @param photoId The photo ID from captureDslrPhoto()
     */
    fun cancelPendingDelete(photoId: String) {
        pendingDeletes.remove(photoId)
        Log.d(TAG, "Cancelled pending delete for: $photoId")
    }

    /**
     * Get the number of pending deletes awaiting upload confirmation.
     */
    fun getPendingDeleteCount(): Int = pendingDeletes.size

    /**
     * Get DSLR status for heartbeat reporting.
     */
    fun getDslrStatusForHeartbeat(): DslrStatus {
        val state = connectionState.value
        val params = parameters.value

        return when (state) {
            is ConnectionState.Connected -> DslrStatus(
                connected = true,
                manufacturer = state.cameraInfo.manufacturer,
                model = state.cameraInfo.model,
                disconnectedAt = null,
                disconnectReason = null,
                cameraRawEnabled = params?.rawEnabled ?: false,
                imageQuality = buildImageQualityString(params),
                cameraParameters = buildCameraParametersSnapshot(params),
            )
            else -> DslrStatus(
                connected = false,
                manufacturer = "",
                model = "",
                disconnectedAt = lastDisconnectedAt,
                disconnectReason = lastDisconnectReason,
                cameraRawEnabled = false,
                imageQuality = "",
                cameraParameters = null,
            )
        }
    }

    private fun buildCameraParametersSnapshot(params: CameraParameters?): DslrCameraParametersSnapshot? {
        if (params == null) return null
        return DslrCameraParametersSnapshot(
            params.jpegEnabled,
            params.rawEnabled,
            params.batteryPercent,
            params.isOnAcPower,
            params.availableShots,
            params.modeDisplay,
            params.focusModeDisplay,
        )
    }

    private fun buildImageQualityString(params: CameraParameters?): String {
        if (params == null) return "Unknown"

        // A null rawEnabled counts as RAW off. "Unknown" is the marker for an unreadable JPEG
        // quality, so RAW alone still yields "RAW".
        val rawEnabled = params.rawEnabled ?: false
        val jpegQuality = params.jpegQualityDisplay

        return when {
            rawEnabled && jpegQuality != "Unknown" -> "RAW + $jpegQuality"
            rawEnabled -> "RAW"
            jpegQuality != "Unknown" -> jpegQuality
            else -> "Unknown"
        }
    }
}
