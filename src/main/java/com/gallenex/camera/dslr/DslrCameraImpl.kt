package com.gallenex.camera.dslr

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.gallenex.camera.dslr.api.CameraInfo
import com.gallenex.camera.dslr.api.CameraParameters
import com.gallenex.camera.dslr.api.CaptureMetadata
import com.gallenex.camera.dslr.api.CaptureResult
import com.gallenex.camera.dslr.api.ConnectionState
import com.gallenex.camera.dslr.api.DslrAnalytics
import com.gallenex.camera.dslr.api.DslrCamera
import com.gallenex.camera.dslr.api.DslrError
import com.gallenex.camera.dslr.compat.repository.CameraCompatRepository
import com.gallenex.camera.dslr.usb.UsbCameraDetector
import com.gallenex.camera.dslr.vendor.VendorStrategy
import com.gallenex.camera.dslr.vendor.VendorStrategyFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Main implementation of DslrCamera.
 * Coordinates USB detection, camera control, and image capture.
 *
 * Camera control goes through a vendor-specific VendorStrategy,
 * created by VendorStrategyFactory for the detected camera.
 *
 * Analytics:
 * - Logs camera connection events with vendor info
 * - Monitors capture success/failure rates
 * - Reports connection errors for debugging
 *
 * Parameter Reading Timing:
 * - When a camera is connected, essential parameters are read automatically
 *   after a 1.5 second delay.
 * - Full parameters are read on request via readParameters().
 */
class DslrCameraImpl(
    private val context: Context,
    private val analytics: DslrAnalytics = DslrAnalytics.NOOP
) : DslrCamera {

    companion object {
        private const val TAG = "DslrCameraImpl"
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val usbDetector = UsbCameraDetector(context)

    // Multi-vendor support: strategy is created based on detected camera's vendor ID
    private var cameraStrategy: VendorStrategy? = null

    /**
     * SupervisorJob keeps one failing child, such as a parameter read, from cancelling the
     * detection collector or other work in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val connectionState: StateFlow<ConnectionState> = _connectionState

    private val _parameters = MutableStateFlow<CameraParameters?>(null)
    override val parameters: StateFlow<CameraParameters?> = _parameters

    // Store object handles of captures not yet deleted - used for deletion after processing confirms success
    // CRITICAL: Objects are NOT deleted immediately after capture - only after confirmDelete() is called
    private val pendingHandles = mutableListOf<Int>()

    // Track connected camera info for analytics
    private var connectedCameraInfo: CameraInfo? = null

    // Mutex to prevent concurrent connection attempts
    private val connectionMutex = Mutex()

    // Mutex to prevent concurrent PTP operations (capture, readParameters, etc.)
    private val operationMutex = Mutex()

    override fun start() {
        Log.d(TAG, "Starting DSLR camera module")
        usbDetector.start()
        // Start monitoring for camera connections
        scope.launch {
            // Each emission is handled in turn. A slow connect delays processing of the next
            // detection event.
            usbDetector.detectedDevice.collect { detected ->
                handleDeviceDetection(detected)
            }
        }
    }

    override fun stop() {
        Log.d(TAG, "Stopping DSLR camera module")
        // NonCancellable keeps the disconnect out of the cancellation below, so the session is
        // still closed.
        scope.launch(NonCancellable) {
            disconnect()
        }
        usbDetector.stop()
        // Only the children are cancelled, so a later start() can launch in this scope again.
        scope.coroutineContext.cancelChildren()
    }

    override fun requestPermission() {
        scope.launch {
            val granted = usbDetector.requestPermission()
            if (granted) {
                connectToCamera()
            }
        }
    }

    override fun setUsbPermissionGranter(granter: (UsbDevice) -> Boolean) {
        // The callback becomes the detector's PermissionGranter, tried before the system dialog.
        usbDetector.permissionGranter = UsbCameraDetector.PermissionGranter(granter)
    }

    override suspend fun readParameters(): Result<CameraParameters> {
        val strategy = cameraStrategy
        if (strategy == null || !strategy.isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        // Use mutex to prevent concurrent PTP operations
        return operationMutex.withLock {
            withContext(Dispatchers.IO) {
                val result = strategy.readParameters()
                if (result.isSuccess) {
                    // A failed read keeps the previously published parameters instead of clearing
                    // them.
                    _parameters.value = result.getOrNull()
                }
                result
            }
        }
    }

    /**
     * Read essential parameters quickly; called automatically after connection.
     * Faster than full readParameters().
     */
    override suspend fun readEssentialParameters(): Result<CameraParameters> {
        val strategy = cameraStrategy
        if (strategy == null || !strategy.isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        // Use mutex to prevent concurrent PTP operations
        return operationMutex.withLock {
            withContext(Dispatchers.IO) {
                val result = strategy.readEssentialParameters()
                if (result.isSuccess) {
                    // A failed essential read keeps the previously published parameters.
                    _parameters.value = result.getOrNull()
                }
                result
            }
        }
    }

    override suspend fun capture(
        outputDir: File,
        downloadRaw: Boolean,
        onPhaseChange: ((String) -> Unit)?
    ): Result<CaptureResult> {
        val strategy = cameraStrategy
        val cameraInfo = connectedCameraInfo
        // Connected camera info is required as well as a live strategy, because analytics reports
        // its vendor and product IDs.
        if (strategy == null || !strategy.isConnected() || cameraInfo == null) {
            return Result.failure(DslrError.NotConnected())
        }

        // Use mutex to prevent concurrent PTP operations (e.g., capture during readParameters)
        return operationMutex.withLock {
            withContext(Dispatchers.IO) {
                val startTime = System.currentTimeMillis()

                val captureResult = strategy.captureAndDownload(outputDir, downloadRaw, onPhaseChange)

            // The duration covers both capture and download, not only the shutter.
            val captureDurationMs = System.currentTimeMillis() - startTime

            captureResult.fold(
                onSuccess = { output ->
                    // Store handles for later confirmation - DO NOT delete yet
                    pendingHandles.addAll(output.handles)

                    // Update parameters to reflect capture result:
                    // if a RAW file exists, RAW mode is/was enabled
                    val hasRawFile = output.rawFile != null
                    val currentParams = _parameters.value
                    if (hasRawFile || currentParams?.rawEnabled != true) {
                        // This update runs when a RAW file came back, or when the current
                        // parameters do not already say RAW is on. A capture without RAW therefore
                        // never clears a rawEnabled that is already true. It only sets it to false
                        // ("Off") when it was false or unknown. With no parameters read yet, the
                        // update starts from default CameraParameters.
                        _parameters.value = (currentParams ?: CameraParameters()).copy(
                            rawEnabled = hasRawFile,
                            rawDisplay = if (hasRawFile) "RAW" else "Off"
                        )
                        Log.d(TAG, "Updated rawEnabled from capture result: $hasRawFile")
                    }

                    // Log successful capture with vendor info
                    analytics.logCapture(
                        vendorId = cameraInfo.vendorId,
                        productId = cameraInfo.productId,
                        success = true,
                        durationMs = captureDurationMs,
                        hasRaw = hasRawFile
                    )

                    val metadata = CaptureMetadata(
                        objectHandle = output.objectHandle,
                        originalFilename = output.jpegFile.name,
                        capturedAtMs = System.currentTimeMillis(),
                        fileSizeBytes = output.jpegFile.length(),
                        width = 0,
                        height = 0
                    )

                    Result.success(
                        CaptureResult(
                            jpegFile = output.jpegFile,
                            rawFile = output.rawFile,
                            metadata = metadata,
                            confirmDelete = { deleteFromCamera(output.handles) }
                        )
                    )
                },
                onFailure = { error ->
                    // Log failed capture with vendor info
                    analytics.logCapture(
                        vendorId = cameraInfo.vendorId,
                        productId = cameraInfo.productId,
                        success = false,
                        durationMs = captureDurationMs,
                        hasRaw = false,
                        errorType = (error as? DslrError)?.let { it::class.simpleName } ?: "Unknown"
                    )
                    Result.failure(error)
                }
            )
            }
        }
    }

    override suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Disconnecting camera")
            // This clears all session state, including pending handles. Objects awaiting
            // confirmation stay on the camera afterwards.
            cameraStrategy?.disconnect()
            cameraStrategy = null
            connectedCameraInfo = null
            _connectionState.value = ConnectionState.Disconnected
            _parameters.value = null
            pendingHandles.clear()
        }
    }

    private suspend fun deleteFromCamera(handles: List<Int>): Result<Unit> {
        val strategy = cameraStrategy
        if (strategy == null || !strategy.isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        // Use mutex to prevent concurrent PTP operations (e.g., delete during a capture)
        return operationMutex.withLock {
            // Only this capture's handles that are still pending are deleted. None are left, for
            // example, after a second confirmDelete or after a disconnect; this reports success
            // without talking to the camera.
            val pending = handles.filter { it in pendingHandles }
            if (pending.isEmpty()) {
                return@withLock Result.success(Unit)
            }

            withContext(Dispatchers.IO) {
                // On failure the handles stay pending, so calling confirmDelete again retries the
                // same objects. On success they are cleared.
                val result = strategy.deleteObjects(pending)
                if (result.isSuccess) {
                    pendingHandles.removeAll(pending)
                }
                result
            }
        }
    }

    private suspend fun handleDeviceDetection(detected: UsbCameraDetector.DetectedCamera?) {
        if (detected == null) {
            // A null detection only resets state when something was connected or waiting for
            // permission. Otherwise repeated "no device" events change nothing.
            val wasConnected = connectedCameraInfo != null
            // Waiting for permission counts too, so unplugging the camera dismisses a pending
            // permission prompt.
            val wasWaitingForPermission = _connectionState.value is ConnectionState.WaitingPermission

            if (wasConnected || wasWaitingForPermission) {
                Log.i(TAG, "Camera disconnected (wasConnected=$wasConnected, wasWaitingPermission=$wasWaitingForPermission)")

                // Clean up connection state
                cameraStrategy?.disconnect()
                // The strategy reference is cleared so later calls fail with NotConnected instead
                // of using a closed session.
                cameraStrategy = null
                connectedCameraInfo = null

                // Update UI state to disconnected - clears "WaitingPermission" dialog
                _connectionState.value = ConnectionState.Disconnected
                _parameters.value = null
            }
            return
        }

        Log.i(TAG, "Camera detected: ${detected.info.model}")
        if (detected.hasPermission) {
            connectToCamera()
        } else {
            // Without permission, nothing connects until requestPermission() succeeds, which calls
            // connectToCamera itself.
            _connectionState.value = ConnectionState.WaitingPermission(detected.info)
        }
    }

    private suspend fun connectToCamera() {
        connectionMutex.withLock {
            // Check if already connected (strategy instance exists and is connected)
            val currentStrategy = cameraStrategy
            // The check sits inside connectionMutex, so a detection event and a permission grant
            // arriving together cannot open two sessions.
            if (currentStrategy != null && currentStrategy.isConnected()) {
                Log.d(TAG, "Already connected, skipping connection attempt")
                return
            }

            // This uses the detector's current device rather than the event that triggered the
            // call. If the camera was unplugged meanwhile, it returns without changing
            // connectionState.
            val detected = usbDetector.detectedDevice.value ?: return

            // Check for wrong USB mode (Mass Storage instead of PTP)
            if (detected.isWrongUsbMode) {
                Log.e(TAG, "Camera is in wrong USB mode (Mass Storage instead of PTP)")
                _connectionState.value = ConnectionState.Error(
                    DslrError.WrongUsbMode(),
                    detected.info
                )
                return
            }

            // Connecting is published before the blocking USB work, so observers see progress
            // while connect() runs on IO.
            _connectionState.value = ConnectionState.Connecting(detected.info)

            withContext(Dispatchers.IO) {
                connectWithStrategy(detected)
            }
        }
    }

    /**
     * Connect to camera using vendor-specific strategy.
     */
    private fun connectWithStrategy(detected: UsbCameraDetector.DetectedCamera) {
        Log.d(TAG, "Connecting to ${VendorStrategyFactory.getVendorName(detected.info.vendorId)} " +
                "camera (vendorStrategy=${VendorStrategyFactory.hasVendorStrategy(detected.info.vendorId)})...")

        // Get model-specific configuration from repository
        val cameraRepository = CameraCompatRepository
            .getInstance(context)
        val config = cameraRepository.getConfig(detected.info.vendorId, detected.info.productId)
        Log.d(TAG, "Camera config: model=${config.modelName}, quirks=${config.quirks}, known=${config.isKnownModel}")

        // Create strategy via factory
        val strategy = VendorStrategyFactory.create(usbManager, detected.device, context)

        // Model quirks from the compatibility repository are applied during connect, for known and
        // unknown models alike.
        val connectResult = strategy.connect(config.quirks)

        connectResult.fold(
            onSuccess = { info ->
                cameraStrategy = strategy
                connectedCameraInfo = info
                _connectionState.value = ConnectionState.Connected(info)

                // Read essential parameters shortly after connection
                scope.launch {
                    // This waits 1.5 s, then reads essential parameters. It goes through
                    // operationMutex, so it waits behind any capture or read already in progress.
                    // It runs in its own coroutine so the connection lock is released without
                    // waiting for the delay.
                    delay(1500)
                    readEssentialParameters().onFailure { e ->
                        Log.w(TAG, "Failed to read initial parameters: ${e.message}")
                    }
                }

                Log.i(TAG, "${strategy.vendorName} camera connected: ${info.model}" +
                        if (config.isKnownModel) " (known: ${config.modelName})" else " (unknown model)")

                // Log connection to analytics with model info
                analytics.logCameraConnected(
                    vendorId = detected.info.vendorId,
                    productId = detected.info.productId,
                    vendorName = strategy.vendorName,
                    modelName = info.model,
                    dbModelName = config.modelName,
                    isKnownModel = config.isKnownModel,
                    quirks = config.quirks.map { it.name }
                )

                // Log unknown camera report (helps identify models needing config)
                if (!config.isKnownModel) {
                    // IDs are logged in hex without padding, e.g. 1200 becomes "4b0".
                    val vendorIdHex = detected.info.vendorId.toString(16)
                    val productIdHex = detected.info.productId.toString(16)
                    Log.w(TAG, "Unknown camera model - consider adding to database: " +
                            "vendorId=0x$vendorIdHex, productId=0x$productIdHex, model=${info.model}")
                    analytics.logUnknownCamera(
                        vendorId = detected.info.vendorId,
                        productId = detected.info.productId,
                        vendorName = strategy.vendorName,
                        modelName = info.model
                    )
                }
            },
            onFailure = { error ->
                Log.e(TAG, "Failed to connect to ${strategy.vendorName} camera", error)
                val dslrError = error as? DslrError ?: DslrError.Unknown(error.message ?: "Unknown error", error)
                _connectionState.value = ConnectionState.Error(dslrError, detected.info)

                // Log connection error to analytics
                analytics.logConnectionError(
                    vendorId = detected.info.vendorId,
                    productId = detected.info.productId,
                    errorType = dslrError::class.simpleName ?: "Unknown",
                    errorMessage = error.message ?: "Unknown error"
                )
            }
        )
    }

}
