package com.gallenex.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.google.firebase.Timestamp
import com.google.firebase.storage.FirebaseStorage
import com.gallenex.app.BuildConfig
import com.gallenex.app.R
import com.gallenex.app.camera.Camera2CaptureController
import com.gallenex.app.camera.DslrCaptureManager
import com.gallenex.app.camera.ManualExposure
import com.gallenex.app.data.model.BandwidthTestResult
import com.gallenex.app.data.model.CameraConfig
import com.gallenex.app.data.model.CameraMode
import com.gallenex.app.data.model.CameraSettings
import com.gallenex.app.data.model.DeviceStatus
import com.gallenex.app.data.model.TestSuiteMode
import com.gallenex.app.data.model.TestSuiteResult
import com.gallenex.app.data.model.TestSuiteStatus
import com.gallenex.app.data.model.TimeRangeSnapshot
import com.gallenex.app.data.model.TimerSettings
import com.gallenex.app.data.model.TimerSettingsSnapshot
import com.gallenex.app.data.model.ViewConfig
import com.gallenex.app.data.repository.CameraRepository
import com.gallenex.app.data.repository.ConfigRepository
import com.gallenex.app.data.repository.PhotoRepository
import com.gallenex.app.data.repository.TestShotRepository
import com.gallenex.app.data.repository.TestSuiteRepository
import com.gallenex.app.data.repository.TimerRepository
import com.gallenex.app.data.repository.TokenRepository
import com.gallenex.app.lifecycle.AppLifecycleObserver
import com.gallenex.app.logging.RemoteLogger
import com.gallenex.app.settings.SettingsCache
import com.gallenex.app.update.OtaUpdateManager
import com.gallenex.app.upload.UploadQueueManager
import com.gallenex.app.util.DeviceOrientationHelper
import com.gallenex.app.util.DeviceStatusUtils
import com.gallenex.app.util.ExifUtils
import com.gallenex.app.util.UpdateRecoveryHelper

import dagger.hilt.android.AndroidEntryPoint

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Foreground service that runs the timelapse and the remote commands of the paired view.
 *
 * Each Firestore flow is collected through its helper in this package; the helpers write the
 * current state back here and call the capture loop, the heartbeat and the command handlers.
 */
@AndroidEntryPoint
class CaptureService : Hilt_CaptureService() {

    @Inject lateinit var timerRepository: TimerRepository
    @Inject lateinit var tokenRepository: TokenRepository
    @Inject lateinit var testShotRepository: TestShotRepository
    @Inject lateinit var testSuiteRepository: TestSuiteRepository
    @Inject lateinit var cameraRepository: CameraRepository
    @Inject lateinit var configRepository: ConfigRepository
    @Inject lateinit var photoRepository: PhotoRepository
    @Inject lateinit var storage: FirebaseStorage
    @Inject lateinit var appLifecycleObserver: AppLifecycleObserver
    @Inject lateinit var uploadQueueManager: UploadQueueManager
    @Inject lateinit var dslrCaptureManager: DslrCaptureManager
    @Inject lateinit var remoteLogger: RemoteLogger
    @Inject lateinit var updateRecoveryHelper: UpdateRecoveryHelper

    /**
     * With a SupervisorJob a failing collector or loop does not cancel its siblings.
     */
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // State written by the listeners
    @Volatile internal var currentViewConfig: ViewConfig? = null
    @Volatile internal var currentTimerSettings: TimerSettings? = null
    @Volatile internal var currentCameraConfig: CameraConfig = CameraConfig()
    @Volatile internal var currentCameraSettings: CameraSettings = CameraSettings()
    /** Completed by the first camera config (cached or from the view); the first capture waits for it. */
    internal val cameraConfigReceived = CompletableDeferred<Unit>()

    // Command de-duplication (requestedAt in milliseconds)
    @Volatile internal var lastProcessedTestShotTimestamp = 0L
    @Volatile internal var lastProcessedTestSuiteTimestamp = 0L

    // Bandwidth test: in progress from the command until the result is written; pending once the
    // test upload is queued
    @Volatile internal var bandwidthTestInProgress = false
    @Volatile internal var pendingBandwidthTest = false

    /** Last settings, read back when the service starts without a connection. */
    internal val settingsCache by lazy { SettingsCache(this) }
    private val proximityWakeManager by lazy { ProximityWakeManager(this) }

    // Last OTA version code the kiosk auto-update handled
    private val lastProcessedOtaVersion = Ref.IntRef()

    // One capture at a time: loop, test shot, test suite and bandwidth test share the camera
    private val cameraMutex = Mutex()
    private var captureJob: Job? = null
    private var captureLoopInterval = 0
    @Volatile private var lastCaptureAt: Timestamp? = null
    @Volatile private var captureOrigin: Timestamp? = null
    @Volatile private var nextCaptureAtMillis = 0L
    private var started = false
    private var dslrStarted = false

    private class Shot(
        val jpegFile: File,
        val rawFile: File?,
        val manualExposure: ManualExposure?,
        val camera: String,
        val fromDslr: Boolean,
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set here and cleared in onDestroy; isRunning reports this flag.
        running = true
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.capture_service_running), NotificationManager.IMPORTANCE_LOW)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val restartSource = intent?.getStringExtra(EXTRA_RESTART_SOURCE)
        Log.i(TAG, "onStartCommand: restart_source=$restartSource, recovery=${updateRecoveryHelper.isInRecoveryPeriod()}")
        remoteLogger.i(TAG, "Capture service started (restart_source=$restartSource)")

        // Runs on every start command, not only the first: each startForegroundService call must
        // be answered by startForeground. The camera type exists only from Android 11.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0,
        )

        // Repeated start commands must not register the collectors or the loop a second time.
        if (!started) {
            started = true
            // A start without an intent (system restart) or with a restart source follows a
            // process death: commands left pending by it are marked as errors first.
            startWork(isRestart = intent == null || restartSource != null)
        }
        // START_STICKY has the system recreate the service with a null intent, which startWork
        // treats as a restart.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Cancelling the scope stops the capture loop, the heartbeat and every collector.
        serviceScope.cancel()
        proximityWakeManager.stop()
        uploadQueueManager.stop()
        dslrCaptureManager.stop()
        super.onDestroy()
    }

    private fun startWork(isRestart: Boolean) {
        // Offline start: run on the cached settings until Firestore answers
        settingsCache.loadViewConfig()?.let { currentViewConfig = it }
        settingsCache.loadTimerSettings()?.let { currentTimerSettings = it }
        settingsCache.loadCameraConfig()?.let {
            currentCameraConfig = it
            currentCameraSettings = it.internal
            cameraConfigReceived.complete(Unit)
        }
        cameraRepository.detectCameraCapabilities()

        uploadQueueManager.start()
        if (cameraRepository.getCameraMode() == CameraMode.DSLR) {
            startDslrCaptureManager()
        }

        serviceScope.launch {
            // The reset runs before the command collectors are launched, so they never see a
            // command left pending by the dead process.
            if (isRestart) {
                testShotRepository.resetPendingTestShot()
                testSuiteRepository.resetPendingTestSuite()
            }
            // launchIn(this) makes each collector a child of this coroutine, so cancelling
            // serviceScope ends it.
            timerRepository.observeViewConfig().onEach(ViewConfigListener(this@CaptureService)).launchIn(this)
            timerRepository.observeTimerSettings().onEach(TimerSettingsListener(this@CaptureService)).launchIn(this)
            cameraRepository.observeCameraConfig().onEach(CameraConfigChangeHandler(this@CaptureService)).launchIn(this)
            launch { testShotRepository.observeTestShotCommands().collect(TestShotCommandCollector(this@CaptureService)) }
            launch { testSuiteRepository.observeTestSuiteCommands().collect(TestSuiteCommandCollector(this@CaptureService)) }
            launch { timerRepository.observeRestartCommand().collect(RestartCommandCollector(this@CaptureService)) }
            launch { timerRepository.observeBandwidthTestCommand().collect(BandwidthTestCommandCollector(this@CaptureService)) }
            launch { uploadQueueManager.uploadCompletions.collect(UploadMetricsCollector(this@CaptureService)) }
            launch { dslrCaptureManager.connectionState.collect(DslrStateCollector(this@CaptureService)) }
            launch { configRepository.observeConfig().collect(OtaConfigCollector(lastProcessedOtaVersion, this@CaptureService)) }
            // Heartbeat every heartbeatIntervalSeconds of config/mobile
            launch {
                while (isActive) {
                    sendHeartbeat()
                    // The interval is read again on each beat, so a config change applies from the
                    // next beat. For example, 60 s gives a delay of 60000 ms.
                    delay(configRepository.getCurrentConfig().heartbeatIntervalSeconds * 1000L)
                }
            }
        }
        // Runs with the cached settings alone, so capturing can resume before Firestore answers.
        updateCaptureLoop()
        updateNotification()
    }

    /** Starts the DSLR manager once: at the start in DSLR mode, or when the mode becomes DSLR. */
    @Synchronized
    internal fun startDslrCaptureManager() {
        // Both start paths may run on different threads; @Synchronized plus the flag starts the
        // manager only once.
        if (dslrStarted) return
        dslrStarted = true
        dslrCaptureManager.start()
    }

    // ==================== Capture loop ====================

    /**
     * Runs the loop while the view is capturing with an enabled timer, and restarts it when the
     * interval changes. Schedule and viewfinder are checked at each tick.
     */
    @Synchronized
    internal fun updateCaptureLoop() {
        val settings = currentTimerSettings
        val interval = settings?.interval ?: 0
        val shouldRun = currentViewConfig?.capturing == true && settings?.enabled == true && interval > 0

        if (shouldRun) proximityWakeManager.start() else proximityWakeManager.stop()
        // An unchanged interval keeps the running loop and its tick timing; schedule changes need
        // no restart because each tick checks the schedule.
        if (shouldRun && captureJob?.isActive == true && captureLoopInterval == interval) return

        captureJob?.cancel()
        captureJob = null
        if (!shouldRun) return

        Log.i(TAG, "Capture loop started: every ${interval}s")
        captureLoopInterval = interval
        // Reset on every start or restart of the loop and reported by the heartbeat.
        captureOrigin = Timestamp.now()
        captureJob = serviceScope.launch {
            while (isActive) {
                val tickStart = System.currentTimeMillis()
                // The next tick is fixed from the tick's start, so capture time does not stretch
                // the interval. With 60 s and an 8 s capture, the delay is 52 s. A capture longer
                // than the interval gives a non-positive delay, and the next tick starts at once.
                nextCaptureAtMillis = tickStart + interval * 1000L
                if (captureBlockReason() == null) {
                    capturePhoto()
                }
                updateNotification()
                delay(nextCaptureAtMillis - System.currentTimeMillis())
            }
        }
    }

    /** Why no photo is taken now, or null when the loop captures. */
    private fun captureBlockReason(): String? {
        val settings = currentTimerSettings
        return when {
            currentViewConfig?.capturing != true -> "capturing_off"
            settings == null || !settings.enabled -> "timer_disabled"
            viewfinderActive -> "viewfinder_open"
            !isWithinSchedule(settings.schedule, Calendar.getInstance()) -> "outside_schedule"
            else -> null
        }
    }

    private suspend fun capturePhoto() {
        // Without credentials the tick is skipped without logging.
        val credentials = tokenRepository.getRequiredCredentials() ?: return
        // Suspends until the first camera config arrives, from the cache or from the view.
        cameraConfigReceived.await()
        val settings = currentCameraSettings
        val photoId = UUID.randomUUID().toString()
        val shot = takePhoto(uploadQueueManager.getPhotoPendingDir(), photoId, settings, null).getOrElse { e ->
            remoteLogger.e(TAG, "Capture failed: ${e.message}", e)
            return
        }
        lastCaptureAt = Timestamp.now()
        enqueueShot(credentials, photoId, shot, settings, isTestUpload = false)
    }

    /**
     * Moves the shot into the queue's pending folder under its photo id and queues it; a DSLR
     * shot is then released for deletion from the camera card.
     */
    private suspend fun enqueueShot(
        credentials: TokenRepository.Credentials,
        photoId: String,
        shot: Shot,
        settings: CameraSettings,
        isTestUpload: Boolean,
    ): Boolean {
        val pendingDir = uploadQueueManager.getPhotoPendingDir()
        val jpegFile = File(pendingDir, "$photoId.jpg")
        shot.jpegFile.renameTo(jpegFile)
        val rawFile = shot.rawFile?.let { raw ->
            File(pendingDir, "$photoId.${raw.extension.lowercase()}").also { raw.renameTo(it) }
        }
        val queued = uploadQueueManager.enqueue(
            userId = credentials.userId,
            viewId = credentials.viewId,
            photoId = photoId,
            jpegFile = jpegFile,
            rawFile = rawFile,
            capturedAtMillis = System.currentTimeMillis(),
            cameraSettings = settings,
            isTestUpload = isTestUpload,
        )
        // The DSLR shot is released only when queued. If the enqueue fails, confirmUploadComplete
        // is not called.
        if (queued && shot.fromDslr) {
            dslrCaptureManager.confirmUploadComplete(photoId)
        }
        return queued
    }

    /**
     * One photo with the given settings, from the DSLR in camera mode DSLR, else from the phone
     * camera opened on the settings' lens for this shot only.
     */
    private suspend fun takePhoto(
        outputDir: File,
        photoId: String,
        settings: CameraSettings,
        onPhaseChange: ((String) -> Unit)?,
    ): Result<Shot> = cameraMutex.withLock {
        // Runs while holding cameraMutex, so the loop, test shot and bandwidth test never open the
        // camera at the same time.
        withContext(Dispatchers.IO) {
            if (cameraRepository.getCameraMode() == CameraMode.DSLR) {
                val camera = dslrCaptureManager.getConnectedCameraInfo()?.model ?: "DSLR"
                dslrCaptureManager.captureDslrPhoto(outputDir, currentCameraConfig.dslr.rawEnabled, photoId, onPhaseChange)
                    .map { Shot(it.jpegFile, it.rawFile, null, camera, fromDslr = true) }
            } else {
                onPhaseChange?.invoke("capturing")
                val controller = Camera2CaptureController(this@CaptureService)
                try {
                    controller.initialize(
                        physicalCameraId = cameraRepository.getPhysicalCameraIdForLens(settings.lens),
                        zoomRatio = cameraRepository.getZoomRatioForLens(settings.lens) ?: 1.0f,
                    ) ?: return@withContext Result.failure(Exception("Camera not available"))
                    val output = controller.measureAndCapture(captureConfig(settings), outputDir)
                        ?: return@withContext Result.failure(Exception("Capture failed"))
                    Log.i(TAG, "Captured ${output.jpegFile.name} (${ManualExposureLabel(output.manualExposure)})")
                    Result.success(Shot(output.jpegFile, output.rawFile, output.manualExposure, DeviceStatusUtils.getDeviceModel(), fromDslr = false))
                } finally {
                    // Released on every path, including the early returns and exceptions, so the
                    // next capture can open the camera.
                    controller.release()
                }
            }
        }
    }

    private fun captureConfig(settings: CameraSettings) = Camera2CaptureController.CaptureConfig(
        evCompensation = settings.evCompensation,
        rawEnabled = settings.rawEnabled,
        lnmEnabled = settings.lnmEnabled,
        lnmThreshold = settings.lnmThreshold,
        maxShutterSeconds = settings.maxShutterSeconds,
        focusMode = when {
            // FOCUS_AUTO wins over any distance. Otherwise a positive distance means manual focus,
            // and zero or less means infinity.
            settings.focusMode == CameraSettings.FOCUS_AUTO -> Camera2CaptureController.FocusMode.AUTO_LOCK
            settings.manualFocusDistance > 0f -> Camera2CaptureController.FocusMode.MANUAL
            else -> Camera2CaptureController.FocusMode.INFINITY
        },
        manualFocusDistance = settings.manualFocusDistance,
        saturationAdjust = settings.saturationAdjust,
        colorTempAdjust = settings.colorTempAdjust,
        hdrMode = settings.hdrMode,
        lnrMode = settings.lnrMode,
        jpegQuality = settings.getJpegQualityPercent(),
    )

    // ==================== Notification ====================

    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification_camera)
        .setContentTitle(getString(R.string.capture_service_running))
        .setContentText(
            when (val reason = captureBlockReason()) {
                null -> "Capturing every ${captureLoopInterval}s, next at " +
                    SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(nextCaptureAtMillis))
                else -> "Paused ($reason)"
            }
        )
        .setOngoing(true)
        .build()

    internal fun updateNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification())
    }

    // ==================== Heartbeat ====================

    internal suspend fun sendHeartbeat() {
        val reason = captureBlockReason()
        // capturingEnabled is true exactly when no block reason exists.
        timerRepository.updateAndroidStatus(
            capturingEnabled = reason == null,
            capturingReason = reason,
            lastCaptureAt = lastCaptureAt,
            captureOrigin = captureOrigin,
            deviceStatus = buildDeviceStatus(),
        )
    }

    /** The same device facts as the status screen (MainScreenViewModel), plus the DSLR. */
    private fun buildDeviceStatus(): DeviceStatus {
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // With a null receiver this only returns the sticky battery intent and registers nothing.
        val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Without a sticky intent the status is null, so batteryCharging is false.
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val stat = StatFs(filesDir.absolutePath)
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        val networkType = DeviceStatusUtils.getDetailedNetworkType(this, capabilities)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val timerSettings = currentTimerSettings

        return DeviceStatus(
            model = DeviceStatusUtils.getDeviceModel(),
            androidVersion = DeviceStatusUtils.getAndroidVersion(),
            batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            storageUsedGB = (stat.totalBytes - stat.availableBytes) / (1024f * 1024f * 1024f),
            storageTotalGB = stat.totalBytes / (1024f * 1024f * 1024f),
            networkType = networkType,
            signalStrength = DeviceStatusUtils.getSignalStrength(this, networkType, capabilities),
            appState = DeviceStatusUtils.getAppState(this, appLifecycleObserver),
            screenOn = powerManager.isInteractive,
            isDozeMode = powerManager.isDeviceIdleMode,
            currentInterval = timerSettings?.interval ?: 0,
            deviceOrientation = DeviceOrientationHelper.getDeviceRotation(this),
            cameras = cameraRepository.getCachedCapabilities(),
            currentCameraSettings = currentCameraSettings,
            currentTimerSettings = timerSettings?.let { settings ->
                TimerSettingsSnapshot(
                    enabled = settings.enabled,
                    interval = settings.interval,
                    scheduleEnabled = settings.schedule.enabled,
                    daysOfWeek = settings.schedule.daysOfWeek,
                    timeRanges = settings.schedule.timeRanges.map { TimeRangeSnapshot(it.start, it.end) },
                )
            },
            batteryOptimizationDisabled = powerManager.isIgnoringBatteryOptimizations(packageName),
            appVersionCode = BuildConfig.VERSION_CODE,
            appVersionName = BuildConfig.VERSION_NAME,
            deviceOwner = OtaUpdateManager(this).isDeviceOwner(),
            androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            dslr = dslrCaptureManager.getDslrStatusForHeartbeat(),
        )
    }

    // ==================== Remote commands ====================

    internal suspend fun handleRemoteTestShot() {
        val phaseCallback = TestShotPhaseCallback(this)
        val settings = currentCameraSettings
        // CancellationException is caught before Exception, so a stopped service is not reported
        // as an UNKNOWN error.
        try {
            // Every test shot uses the fixed id "remote_test_shot" in cacheDir. Its files are
            // deleted once the command completes.
            val shot = takePhoto(cacheDir, "remote_test_shot", settings, phaseCallback).getOrElse { e ->
                testShotRepository.updateTestShotError("CAPTURE_FAILED", e.message ?: "Capture failed")
                return
            }
            phaseCallback("uploading")
            val url = testShotRepository.uploadTestShot(shot.jpegFile).getOrElse { e ->
                val message = e.message ?: "Upload failed"
                // A timeout is recognised only by the word "timeout" in the message.
                val code = if (message.contains("timeout", ignoreCase = true)) "UPLOAD_TIMEOUT" else "UPLOAD_FAILED"
                testShotRepository.updateTestShotError(code, message)
                return
            }
            val metadata = testShotRepository.extractMetadata(shot.jpegFile, shot.camera, settings, shot.manualExposure)
            testShotRepository.updateTestShotCompleted(url, metadata)
            if (shot.fromDslr) dslrCaptureManager.confirmUploadComplete("remote_test_shot")
            shot.jpegFile.delete()
            shot.rawFile?.delete()
        } catch (e: CancellationException) {
            // Service stopped: the command stays pending for resetPendingTestShot on the next start
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Remote test shot failed", e)
            testShotRepository.updateTestShotError("UNKNOWN", e.message ?: "Unknown error")
        }
    }

    internal suspend fun runRemoteTestSuiteCommand() {
        withContext(Dispatchers.IO, RemoteTestSuiteRunner(this))
    }

    /**
     * Takes one phone-camera photo per TestSuiteMode on the same measured exposure of the lens of
     * the current settings, uploads each and writes its result.
     */
    internal suspend fun handleRemoteTestSuite(): Unit = cameraMutex.withLock {
        val settings = currentCameraSettings
        val controller = Camera2CaptureController(this)
        try {
            testSuiteRepository.updateStatus(TestSuiteStatus.RUNNING, 0)
            controller.initialize(
                physicalCameraId = cameraRepository.getPhysicalCameraIdForLens(settings.lens),
                zoomRatio = cameraRepository.getZoomRatioForLens(settings.lens) ?: 1.0f,
            ) ?: throw Exception("Camera not available")
            TestSuiteMode.ALL.forEachIndexed { step, mode ->
                testSuiteRepository.updateStatus(TestSuiteStatus.RUNNING, step)
                val modeSettings = settings.copy(hdrMode = mode.hdrMode, lnrMode = mode.lnrMode)
                // The exposure is measured again before each mode.
                val measured = controller.measureAE()
                val output = measured?.let { controller.captureWithMeasuredExposure(it, captureConfig(modeSettings), cacheDir) }
                // A failed mode is recorded as an error and the suite goes on; only an exception
                // ends it through updateError.
                val result = if (measured == null || output == null) {
                    TestSuiteResult(mode = mode.id, status = "error", error = "Capture failed", hdrMode = mode.hdrMode, lnrMode = mode.lnrMode)
                } else {
                    val upload = testSuiteRepository.uploadPhoto(output.jpegFile, mode.id)
                    val exif = ExifUtils.extract(output.jpegFile)
                    val exposure = output.manualExposure
                    TestSuiteResult(
                        mode = mode.id,
                        status = if (upload.isSuccess) "completed" else "error",
                        url = upload.getOrNull(),
                        capturedAt = Timestamp.now(),
                        error = upload.exceptionOrNull()?.message,
                        iso = exposure.iso,
                        shutterSpeed = exposure.shutterSpeedString,
                        aperture = "f/${exposure.aperture}",
                        evCompensation = settings.evCompensation.toDouble(),
                        hdrMode = mode.hdrMode,
                        lnrMode = mode.lnrMode,
                        lnrApplied = exposure.lowNoiseModeApplied,
                        reciprocityCompensationApplied = exposure.reciprocityCompensationApplied,
                        reciprocityFactor = exposure.reciprocityFactor,
                        bracketDetails = ManualExposureLabel(exposure).toString(),
                        measuredIso = measured.iso,
                        measuredShutterSpeed = measured.shutterSpeedString,
                        width = exif?.width ?: 0,
                        height = exif?.height ?: 0,
                    ).also {
                        // Files are deleted whether or not the upload succeeded.
                        output.jpegFile.delete()
                        output.rawFile?.delete()
                    }
                }
                testSuiteRepository.updateResult(step, result)
            }
            testSuiteRepository.updateStatus(TestSuiteStatus.COMPLETED, TestSuiteMode.ALL.size - 1)
        } catch (e: Exception) {
            Log.e(TAG, "Remote test suite failed", e)
            testSuiteRepository.updateError(e.message ?: "Test suite failed")
        } finally {
            controller.release()
        }
    }

    /** Queues one photo with the current settings as a test upload and waits for its metrics. */
    internal suspend fun handleBandwidthTestCommand() {
        // Set before capturing. It is cleared below on failure, or later by completeBandwidthTest.
        bandwidthTestInProgress = true
        val credentials = tokenRepository.getRequiredCredentials()
        val photoId = UUID.randomUUID().toString()
        val settings = currentCameraSettings
        // Without credentials no photo is taken, and the error result is written.
        val shot = credentials?.let { takePhoto(uploadQueueManager.getPhotoPendingDir(), photoId, settings, null).getOrNull() }
        if (credentials == null || shot == null || !enqueueShot(credentials, photoId, shot, settings, isTestUpload = true)) {
            timerRepository.updateBandwidthTestResult(
                BandwidthTestResult(
                    networkType = currentNetworkType(),
                    currentIntervalSeconds = currentTimerSettings?.interval ?: 0,
                    error = "Test photo could not be captured",
                )
            )
            bandwidthTestInProgress = false
            return
        }
        // From here completeBandwidthTest clears both flags when the upload's metrics arrive.
        pendingBandwidthTest = true
    }

    /**
     * An interval is sustainable when the upload takes at most half of it, so uploads keep up
     * with captures; the recommended interval is twice the upload time.
     */
    internal suspend fun completeBandwidthTest(uploadTimeMs: Long, fileSizeBytes: Long) {
        pendingBandwidthTest = false
        bandwidthTestInProgress = false
        val currentInterval = currentTimerSettings?.interval ?: 0
        // Twice the upload time, rounded up to whole seconds, at least 1. For example, 3200 ms
        // gives 7 s and 0 ms gives 1 s. A current interval of 0 is never sustainable.
        val recommended = ((uploadTimeMs * 2 + 999) / 1000).toInt().coerceAtLeast(1)
        timerRepository.updateBandwidthTestResult(
            BandwidthTestResult(
                completedAt = Timestamp.now(),
                uploadTimeMs = uploadTimeMs,
                fileSizeBytes = fileSizeBytes,
                networkType = currentNetworkType(),
                sustainable = recommended <= currentInterval,
                recommendedIntervalSeconds = recommended,
                currentIntervalSeconds = currentInterval,
            )
        )
    }

    private fun currentNetworkType(): String {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return DeviceStatusUtils.getDetailedNetworkType(
            this,
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork),
        )
    }

    /** Another device took the view over: stop capturing, unpair this one and stop. */
    internal fun disconnectDueToTokenMismatch() {
        // The loop is cancelled directly, not through updateCaptureLoop, before the token and
        // cache are cleared.
        captureJob?.cancel()
        captureJob = null
        tokenRepository.clearToken()
        settingsCache.clear()
        remoteLogger.w(TAG, "Disconnected: token changed on the view")
        stopSelf()
    }

    /**
     * On a device-owner (kiosk) device DslrCaptureManager.start installed DeviceOwnerUsbHelper's
     * granter, which grants this request without the system USB dialog.
     */
    internal fun requestDslrPermissionWithKioskSupport() {
        dslrCaptureManager.requestPermission()
    }

    companion object {
        private const val TAG = "CaptureService"
        private const val CHANNEL_ID = "capture_service"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_RESTART_SOURCE = "restart_source"

        @Volatile private var running = false
        @Volatile private var viewfinderActive = false

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CaptureService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CaptureService::class.java))
        }

        /** The viewfinder holds the camera: the loop skips its ticks while it is open. */
        fun setViewfinderActive(active: Boolean) {
            // Read by captureBlockReason on every tick. It is stored in the companion so it can be
            // set without a service instance.
            viewfinderActive = active
        }

        fun isRunning(): Boolean = running

        /**
         * Whether the schedule allows a capture at [now]. Days are 0 = Sunday to 6 = Saturday;
         * times are "HH:mm" with "24:00" for the end of the day, the end excluded. A range whose
         * end is before its start runs past midnight and belongs to the day it starts. Basic mode
         * uses daysOfWeek and timeRanges, "advanced" the dailySchedules entry of each day.
         */
        internal fun isWithinSchedule(schedule: TimerSettings.Schedule, now: Calendar): Boolean {
            if (!schedule.enabled) return true
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 to 6.
            val today = now.get(Calendar.DAY_OF_WEEK) - 1
            // Minute of the day, 0 to 1439.
            val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

            fun rangesOf(day: Int): List<TimerSettings.TimeRange> = if (schedule.mode == "advanced") {
                // Uses the first enabled entry for the day; a day without one has no ranges.
                schedule.dailySchedules.firstOrNull { it.day == day && it.enabled }?.timeRanges ?: emptyList()
            } else {
                if (day in schedule.daysOfWeek) schedule.timeRanges else emptyList()
            }

            // "24:00" gives 1440, which is above any minute of the day. A part that is not a
            // number throws NumberFormatException to the caller.
            fun minutes(time: String): Int = time.substringBefore(':').toInt() * 60 + time.substringAfter(':').toInt()

            val inToday = rangesOf(today).any { range ->
                val start = minutes(range.start)
                val end = minutes(range.end)
                // A range with equal start and end is empty. An overnight range counts today only
                // from its start to midnight; for example, 22:00–06:00 covers 1320 to 1439.
                if (start <= end) minute in start until end else minute >= start
            }
            // (today + 6) % 7 is yesterday, so Sunday (0) looks back to Saturday (6). Only
            // overnight ranges count, up to their end. For example, 05:30 (330) is inside
            // 22:00–06:00 because 330 < 360.
            val inYesterdaysNight = rangesOf((today + 6) % 7).any { range ->
                minutes(range.end) < minutes(range.start) && minute < minutes(range.end)
            }
            return inToday || inYesterdaysNight
        }
    }
}
