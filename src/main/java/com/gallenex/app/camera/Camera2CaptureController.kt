package com.gallenex.app.camera

import android.app.ActivityManager
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.RggbChannelVector
import android.hardware.camera2.params.SessionConfiguration
import android.media.ExifInterface
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Rational
import android.util.Size
import android.view.OrientationEventListener
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Low-level Camera2 session management.
 * Responsibility: open camera, manage session lifecycle, orchestrate capture phases.
 * Exposure values are derived by ExposureCalculator.
 *
 * Capture flow: AE warmup → AE measurement → Manual capture
 * The camera starts in CONTROL_AE_MODE_ON (auto) to measure current
 * lighting conditions, then captures with CONTROL_AE_MODE_OFF and explicit
 * exposure parameters derived from ExposureCalculator.
 */
class Camera2CaptureController(private val context: Context) {

    companion object {
        private const val TAG = "Camera2CaptureCtrl"
        // Dummy surface resolution for the AE measurement session and the AE-comp capture.
        private const val DUMMY_PREVIEW_WIDTH = 640
        private const val DUMMY_PREVIEW_HEIGHT = 480

        // AE convergence wait timeout (ms).
        private const val AE_CONVERGENCE_TIMEOUT_MS = 2000L
        private const val AE_POLL_INTERVAL_MS = 100L
    }

    private val cameraManager: CameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    var capabilities: CameraCapabilities? = null
        private set
    private var currentCameraId: String? = null
    private var currentPhysicalCameraId: String? = null
    /**
     * This zoom value is reapplied to every request: AE, pre-focus and capture.
     */
    private var currentZoomRatio: Float = 1.0f
    private var currentCharacteristics: CameraCharacteristics? = null

    // Dedicated background thread (avoid main-thread camera callbacks)
    private val handlerThread = HandlerThread("Camera2CaptureThread").also { it.start() }
    private val handler = Handler(handlerThread.looper)
    /**
     * This is the single executor shared by all session state callbacks, so configuration
     * callbacks run one at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Single image reader for preview (low-res, used only for AE measurement)
    private var dummyImageReader: ImageReader? = null

    // Sensor active array size, used for the crop-region zoom fallback
    private var sensorArraySize: Rect? = null

    /**
     * Whether the device has ≥4 GB RAM — threshold for full-resolution HDR/LNM/LNR merging.
     * Checked once at first use and cached. Below this, half-resolution merge is used.
     */
    private val highRamDevice: Boolean by lazy {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // Total RAM is converted with binary gigabytes. A "4 GB" device reporting slightly less
        // than 4 GiB after the system reserve falls below the threshold.
        val totalRamGB = info.totalMem / (1024.0 * 1024.0 * 1024.0)
        val highRam = totalRamGB >= 4.0
        Log.d(TAG, String.format("Device RAM: %.1f GB \u2014 merge %s", totalRamGB,
            if (highRam) "full-res" else "half-res"))
        highRam
    }

    /**
     * Whether full-resolution merging is safe for this camera+device combination.
     * Requires BOTH: RAM ≥ 4 GB AND JPEG resolution ≤ 16 MP.
     *
     * Examples:
     *   - 12 MP camera (4000×3000), ≥4GB RAM → full-res
     *   - 25 MP camera (6000×4000), ≥4GB RAM → half-res (too many pixels)
     *   - 12 MP camera, 3 GB RAM            → half-res (RAM constraint)
     */
    private val canMergeFullRes: Boolean
        get() {
            if (!highRamDevice) return false
            // Both checks must pass. Reaching this line means the device has high RAM, so the
            // fallback returns true when the JPEG size is unknown.
            val jpegRes = capabilities?.jpegResolution ?: return highRamDevice
            val pixels = jpegRes.first.toLong() * jpegRes.second.toLong()
            // The 16 MP limit counts width × height as Long to avoid Int overflow. For example,
            // 6000×4000 = 24 MP disables full-res merging.
            val fullRes = pixels <= 16_000_000L
            if (!fullRes) {
                Log.d(TAG, "Full-res merge disabled: ${jpegRes.first}x${jpegRes.second} = ${pixels/1_000_000}MP > 16MP limit")
            }
            return fullRes
        }

    // Current device orientation (0, 90, 180, 270) updated asynchronously via OrientationEventListener
    // Default is 0 (Portrait)
    private var currentDeviceOrientation = 0

    private val orientationListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) return
            // Round to nearest 90 degree
            currentDeviceOrientation = when {
                // The angle is snapped to the nearest quarter turn. For example, 130 becomes 90
                // and 316 becomes 0. Unknown readings keep the last value.
                orientation in 45..134 -> 90
                orientation in 135..224 -> 180
                orientation in 225..314 -> 270
                else -> 0
            }
        }
    }

    fun getAvailableCameras(): List<CameraInfo> {
        val cameras = mutableListOf<CameraInfo>()
        val seenPhysicalIds = mutableSetOf<String>()
        
        try {
            for (id in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    
                    // Check if it's a logical camera with multiple physical lenses
                    val isLogicalMultiCamera =
                        characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.contains(
                            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA
                        ) == true

                    if (isLogicalMultiCamera) {
                        val physicalIds = characteristics.physicalCameraIds
                        val tempList = mutableListOf<CameraInfo>()
                        
                        for (physId in physicalIds) {
                            // A physical id listed under several logical cameras is added only
                            // once. Its entry comes from the first logical camera that exposes it.
                            if (seenPhysicalIds.contains(physId)) continue
                            seenPhysicalIds.add(physId)
                            
                            try {
                                val physChars = cameraManager.getCameraCharacteristics(physId)
                                extractCameraInfo(id, physId, physChars, 1.0f)?.let { tempList.add(it) }
                            } catch (e: Exception) {
                                Log.w(TAG, "Failed to analyze physical camera $physId: ${e.message}")
                            }
                        }
                        
                        // Sort by focal length (ascending: wide first)
                        tempList.sortBy { it.focalLength }
                        
                        // Primary lens: the first NORMAL lens
                        val primary = tempList.find { it.lensType == LensType.NORMAL }
                            ?: tempList.lastOrNull() // fallback to the last lens if no NORMAL found

                        if (primary != null) {
                            // Add all physical cameras with zoom ratio relative to the primary lens
                            tempList.forEach { cam ->
                                cameras.add(cam.copy(zoomRatio = cam.focalLength / primary.focalLength))
                            }
                        }
                    } else {
                        if (seenPhysicalIds.contains(id)) continue
                        seenPhysicalIds.add(id)
                        extractCameraInfo(id, id, characteristics, 1.0f)?.let { cameras.add(it) }
                    }
                }
            }
            
            // Sort final list by focal length
            cameras.sortBy { it.focalLength }
            Log.i(TAG, "Detected ${cameras.size} rear cameras")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get available cameras", e)
        }
        return cameras
    }
    
    private fun extractCameraInfo(
        logicalCameraId: String, 
        physicalCameraId: String, 
        characteristics: CameraCharacteristics, 
        zoomRatio: Float
    ): CameraInfo? {
        val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            ?: return null
        // The first listed focal length is used. A lens reporting no focal lengths is dropped from
        // the list.
        val focalLength = focalLengths.firstOrNull() ?: return null
        
        val apertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
        // The smallest f-number, the widest aperture, is shown in the name.
        val aperture = apertures?.minOrNull() ?: 1.8f
        
        val sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        val focal35mm = if (sensorSize != null && focalLength > 0) {
            val diagonal = sqrt(sensorSize.width * sensorSize.width + sensorSize.height * sensorSize.height)
            // The equivalent focal length scales by the full-frame diagonal over the sensor
            // diagonal. For example, a 7.7 mm diagonal and a 5.4 mm lens give about 30 mm.
            43.27f / diagonal * focalLength // diagonal of 35mm is ≈ 43.27mm
        } else {
            focalLength * 6f // rough approximation fallback
        }
        
        // Classification bands: below 20 mm equivalent is WIDE, above 50 mm is TELE, and
        // everything in between is NORMAL.
        val lensType = when {
            focal35mm < 20f -> LensType.WIDE
            focal35mm > 50f -> LensType.TELE
            else -> LensType.NORMAL
        }
        
        val displayName = "${lensType.label} ${String.format("%.1f", focalLength)}mm (${focal35mm.toInt()}mm eq) f/${String.format("%.1f", aperture)}"
        
        return CameraInfo(
            logicalCameraId = logicalCameraId,
            physicalCameraId = physicalCameraId,
            lensType = lensType,
            focalLength = focalLength,
            equivalent35mm = focal35mm,
            aperture = aperture,
            zoomRatio = zoomRatio,
            label = displayName
        )
    }

    /**
     * Open the back camera and query its capabilities.
     * Returns null if camera is not available (e.g., on emulator or tablets without camera).
     */
    suspend fun initialize(cameraId: String? = null, physicalCameraId: String? = null, zoomRatio: Float = 1.0f): CameraCapabilities? {
        // HandlerThread is started in constructor; do NOT start it again here.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }

        // The coroutine resumes only once the AE session is configured, or with null on error or
        // disconnect. A disconnect or error after that only closes the device.
        return suspendCoroutine { continuation ->
            val resumed = AtomicBoolean(false)
            val resumeOnce = { caps: CameraCapabilities? -> if (resumed.compareAndSet(false, true)) continuation.resume(caps) }
            try {
                // Find back camera (lens facing = BACK)
                val backCameraId = cameraId ?: cameraManager.cameraIdList.firstOrNull { id ->
                    val chars = cameraManager.getCameraCharacteristics(id)
                    val facing = chars.get(CameraCharacteristics.LENS_FACING)
                    facing == CameraCharacteristics.LENS_FACING_BACK
                }

                if (backCameraId == null) {
                    throw Exception("No back camera found")
                }

                currentCameraId = backCameraId
                currentPhysicalCameraId = physicalCameraId
                currentZoomRatio = zoomRatio
                Log.d(TAG, "Initializing: logical=$backCameraId, physical=$physicalCameraId, zoom=$zoomRatio")

                // Query capabilities (synchronous — no camera needed, just characteristics)
                capabilities = getCameraCapabilities(backCameraId, physicalCameraId)
                
                // Verify we have characteristics for the activated lens
                if (physicalCameraId != null) {
                    try {
                        val physChars = cameraManager.getCameraCharacteristics(physicalCameraId)
                        currentCharacteristics = physChars
                        val apertures = physChars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
                        val focals = physChars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                        val currentAperture = apertures?.firstOrNull()
                        val currentFocal = focals?.firstOrNull()
                        Log.d(TAG, "Using physical camera $physicalCameraId characteristics: aperture=$currentAperture, focal=${currentFocal}mm")
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not get physical camera characteristics, using logical", e)
                    }
                } else {
                    // currentCharacteristics here was set by getCameraCapabilities just above, so
                    // it holds the logical camera's values.
                    val logChars = currentCharacteristics
                    val apertures = logChars?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
                    val focals = logChars?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    val currentAperture = apertures?.firstOrNull()
                    val currentFocal = focals?.firstOrNull()
                    Log.d(TAG, "Using logical camera characteristics: aperture=$currentAperture, focal=${currentFocal}mm")
                }
                Log.d(TAG, "Camera capabilities: $capabilities")

                // Create dummy surface for AE measurement
                // ImageReader consumer callback to release image buffers.
                // We don't use this data, we just need metadata from onCaptureCompleted.
                dummyImageReader = ImageReader.newInstance(
                    DUMMY_PREVIEW_WIDTH,
                    DUMMY_PREVIEW_HEIGHT,
                    ImageFormat.YUV_420_888,
                    2 // two buffers
                ).apply {
                    setOnImageAvailableListener({ reader ->
                        // Acquire and close — we only need the capture metadata
                        reader.acquireLatestImage()?.close()
                    }, handler)
                }

                // Open the camera
                cameraManager.openCamera(backCameraId, object : CameraDevice.StateCallback() {
                    override fun onOpened(device: CameraDevice) {
                        cameraDevice = device
                        Log.d(TAG, "Camera opened: $backCameraId")
                        // Start AE metering; initialization completes once the session is ready
                        createAESession { ok -> resumeOnce(if (ok) capabilities else null) }
                    }

                    override fun onDisconnected(device: CameraDevice) {
                        device.close()
                        cameraDevice = null
                        Log.d(TAG, "Camera disconnected")
                        resumeOnce(null)
                    }

                    override fun onError(device: CameraDevice, error: Int) {
                        device.close()
                        cameraDevice = null
                        val msg = when (error) {
                            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
                            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Max cameras in use"
                            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Camera disabled"
                            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Camera device error"
                            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Camera service error"
                            else -> "Unknown error $error"
                        }
                        Log.e(TAG, "Camera error: $msg")
                        resumeOnce(null)
                    }
                }, handler)

            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize camera", e)
                resumeOnce(null)
            }
        }
    }

    /**
     * Query camera hardware capabilities from CameraCharacteristics.
     */
    private fun getCameraCapabilities(cameraId: String, physicalId: String? = null): CameraCapabilities {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        // When a physical id is set, initialize later replaces this with the physical camera's
        // characteristics. RAW saving then uses those.
        currentCharacteristics = characteristics

        // Check for manual sensor capability
        val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        val supportsManualExposure = capabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true

        // Check for DNG/RAW support
        val (supportsRaw, rawRes, jpegRes) = checkCameraResolutions(physicalId ?: cameraId)

        // Get ISO range (fallback values if not available)
        val isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val minISO = isoRange?.lower ?: 100
        val maxISO = isoRange?.upper ?: 3200

        // Get shutter speed range (fallback values if not available)
        val shutterRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        val minShutter = shutterRange?.lower ?: 1_000L  // 1 microsecond
        val maxShutter = shutterRange?.upper ?: 1_000_000_000L  // 1 second

        // Get aperture (fallback 1.8)
        val aperturesList = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
        val aperture = aperturesList?.firstOrNull() ?: 1.8f

        // Get minimum focus distance
        val minFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
        val canFocusManually = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.contains(
            CameraCharacteristics.CONTROL_AF_MODE_OFF
        ) == true

        // Get sensor orientation (degrees clockwise from device natural orientation to camera native).
        // Fallback to 0 if not reported.
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

        // Get active array size (used for zoom crop region — API < 30 fallback)
        sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)

        // Get AE compensation range and step
        val aeCompRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        val aeCompStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
        val minAeComp = aeCompRange?.lower ?: 0
        val maxAeComp = aeCompRange?.upper ?: 0
        // Without a reported step, 0.5 EV is assumed. With no reported range the range is 0..0, so
        // AE-comp captures are forced to zero steps.
        val aeCompStepValue = aeCompStep?.toFloat() ?: 0.5f

        // Hardware level diagnostic
        val hwLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        val hwLevelStr = when (hwLevel) {
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
            else -> "UNKNOWN($hwLevel)"
        }
        Log.d(TAG, "Camera $cameraId: HW level=$hwLevelStr, manual=$supportsManualExposure, AE comp=${minAeComp}..${maxAeComp} (step=${aeCompStepValue} EV)")

        return CameraCapabilities(
            cameraId = cameraId,
            supportsManualExposure = supportsManualExposure,
            isoRange = minISO..maxISO,
            exposureTimeRange = minShutter..maxShutter,
            aperture = aperture,
            minFocusDistance = minFocus,
            supportsManualFocus = canFocusManually,
            sensorOrientation = sensorOrientation,
            supportsRaw = supportsRaw,
            rawResolution = rawRes,
            jpegResolution = jpegRes,
            aeCompensationRange = minAeComp..maxAeComp,
            aeCompensationStep = aeCompStepValue
        )
    }

    private fun checkCameraResolutions(cameraId: String): Triple<Boolean, Pair<Int, Int>?, Pair<Int, Int>?> {
        return try {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            val supportsRaw = capabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) == true

            // Get standard scaler map
            val mapStandard = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            // Get Maximum Resolution map if supported (Android 12+)
            val mapMax = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                capabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR) == true) {
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION)
            } else null

            // Helper to find largest size in a format from both maps
            fun getLargestSize(format: Int): Size? {
                val standard = mapStandard?.getOutputSizes(format)?.toList() ?: emptyList()
                val standardHighRes = mapStandard?.getHighResolutionOutputSizes(format)?.toList() ?: emptyList()
                val maximum = mapMax?.getOutputSizes(format)?.toList() ?: emptyList()
                val maximumHighRes = mapMax?.getHighResolutionOutputSizes(format)?.toList() ?: emptyList()

                // The largest size by area is chosen across the standard and high-resolution lists
                // of both maps. The max-resolution map is included only on ultra-high-resolution
                // sensors from API 31.
                return (standard + standardHighRes + maximum + maximumHighRes)
                    .maxByOrNull { it.width * it.height }
            }

            val rawRes = if (supportsRaw) {
                // Sizes are stored landscape: the longer side first.
                getLargestSize(ImageFormat.RAW_SENSOR)?.let { Pair(maxOf(it.width, it.height), minOf(it.width, it.height)) }
            } else null

            val jpegSize = getLargestSize(ImageFormat.JPEG)
            val jpegRes = jpegSize?.let { Pair(maxOf(it.width, it.height), minOf(it.width, it.height)) }

            Triple(supportsRaw, rawRes, jpegRes)
        } catch (e: Exception) {
            // Any failure reports no RAW and unknown sizes. Callers then use 4000x3000 for JPEG.
            Triple(false, null, null)
        }
    }

    // Channel to receive AE updates from callbacks
    private val aeChannel = Channel<MeasuredExposure>(Channel.CONFLATED)
    /**
     * This reading is kept for the timeout fallback in measureAutoExposure.
     */
    private var lastMeasuredExposure: MeasuredExposure? = null

    /**
     * Set to false if manual-exposure captures turn out not to apply the requested
     * settings. Once false, [measureAndCapture] routes through [captureWithAeComp]
     * instead of [captureManual].
     */
    private var manualExposureReliable = true
    /** True once we have validated manual exposure is working on this session. */
    private var manualExposureValidated = false

    /**
     * Create the AE metering session on the dummy surface and start metering.
     * Calls [onReady] with true once the session is configured, or with false if it can't be.
     *
     * When [currentPhysicalCameraId] is set, the output is targeted
     * at that specific physical sub-camera.
     */
    private fun createAESession(onReady: (Boolean) -> Unit) {
        val device = cameraDevice ?: return onReady(false)
        val surface = dummyImageReader?.surface ?: return onReady(false)

        try {
            val outputConfig = OutputConfiguration(surface)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                currentPhysicalCameraId?.let { outputConfig.setPhysicalCameraId(it) }
                if (currentPhysicalCameraId != null) {
                    Log.d(TAG, "AE session: targeting physical camera $currentPhysicalCameraId")
                }
            }

            val sessionConfig = SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                listOf(outputConfig),
                executor,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // The AE session is kept in captureSession for pre-focus and release.
                        captureSession = session
                        Log.d(TAG, "AE session configured")
                        startAEMeasurement()
                        onReady(true)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Log.e(TAG, "Failed to configure AE session")
                        onReady(false)
                    }
                }
            )
            device.createCaptureSession(sessionConfig)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create AE session", e)
            onReady(false)
        }
    }

    /**
     * The AE metering session, created again first when a capture session has replaced it
     * (captureManual and captureWithAeComp clear [captureSession]). Null if it can't be created.
     */
    private suspend fun ensureAESession(): CameraCaptureSession? {
        if (captureSession == null) suspendCoroutine<Boolean> { c -> createAESession { c.resume(it) } }
        return captureSession
    }

    /**
     * Start repeating request for AE measurement in the existing session.
     */
    private fun startAEMeasurement() {
        val device = cameraDevice ?: return
        val session = captureSession ?: return
        val surface = dummyImageReader?.surface ?: return

        try {
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                applyZoomToRequest(this, currentZoomRatio)
            }

            session.setRepeatingRequest(
                builder.build(),
                object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureCompleted(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        result: TotalCaptureResult
                    ) {
                        // A frame without ISO or exposure time is skipped entirely.
                        // lastMeasuredExposure keeps its previous value in that case.
                        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: return
                        val exposureTime =
                            result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: return
                        val aperture = result.get(CaptureResult.LENS_APERTURE)
                            ?: capabilities?.aperture ?: 1.8f
                        val awbMode =
                            result.get(CaptureResult.CONTROL_AWB_MODE)
                                ?: CaptureResult.CONTROL_AWB_MODE_OFF
                        val wbGains =
                            result.get(CaptureResult.COLOR_CORRECTION_GAINS)
                        val ccTransform = result.get(
                            CaptureResult.COLOR_CORRECTION_TRANSFORM
                        )

                        val measured = MeasuredExposure(
                            iso = iso,
                            exposureTimeNanos = exposureTime,
                            aperture = aperture,
                            awbMode = awbMode,
                            colorCorrectionGains = wbGains?.let {
                                floatArrayOf(
                                    it.red, it.greenEven,
                                    it.greenOdd, it.blue
                                )
                            },
                            colorCorrectionTransform = ccTransform?.let {
                                // The transform is flattened row-major as numerator and
                                // denominator pairs, 18 ints for 9 rationals. getElement takes
                                // column then row. applyColorCorrection reads the array back with
                                // the same [i*2], [i*2+1] layout.
                                IntArray(18).let { arr ->
                                    for (row in 0..2) {
                                        for (col in 0..2) {
                                            val t: Rational =
                                                it.getElement(col, row)
                                            val idx =
                                                (row * 3 + col) * 2
                                            arr[idx] = t.numerator
                                            arr[idx + 1] = t.denominator
                                        }
                                    }
                                    arr
                                }
                            }
                        )

                        lastMeasuredExposure = measured
                        // trySend on a conflated channel never suspends. It replaces any unread
                        // value, which is what allows this to run on the camera callback thread.
                        aeChannel.trySend(measured)
                    }
                },
                handler
            )

            Log.d(TAG, "AE measurement started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start AE measurement", e)
        }
    }

    /**
     * Main capture entry point.  Complete two-phase capture flow:
     *
     * Phase 1 — AE Warmup:    Start repeating AE_MODE_ON preview
     * Phase 2 — AE Measure:   Wait for AE convergence, read ISO/shutter/aperture
     * Phase 3a — Manual:      Single frame with exact ISO + shutter (preferred)
     *   OR
     * Phase 3b — AE-Comp:     Fallback when manual exposure is unreliable — single frame
     *                          with aeExposureCompensation.
     *
     * @param config Capture settings
     * @param outputDir Where to save the captured image(s)
     *
     * Note: [manualExposureReliable] is set to false automatically if manual exposure
     * is detected as broken.
     */
    suspend fun measureAndCapture(
        config: CaptureConfig,
        outputDir: File? = null
    ): CaptureOutput? {
        if (cameraDevice == null) return null
        val caps = capabilities ?: return null
        val targetDir = outputDir ?: context.cacheDir

        // Phase 2: Wait for AE convergence and measure exposure
        val measuredExposure = measureAutoExposure() ?: return null
        Log.d(TAG, "AE measured: $measuredExposure")

        // One-time validation: confirm manual exposure actually affects the sensor.
        // If it does not, fall back permanently to captureWithAeComp.
        if (!manualExposureValidated && caps.supportsManualExposure) {
            // The validated flag is set before the probe runs, so a failed or null probe is not
            // retried on later calls. Validation happens at most once per controller instance.
            manualExposureValidated = true
            // Probe: a quarter of AE's shutter, clamped to the sensor range.
            val probeShutter = (measuredExposure.exposureTimeNanos / 4)
                .coerceIn(caps.exposureTimeRange)
            Log.d(TAG, "Validating manual exposure: probe shutter=${probeShutter / 1e6}ms (AE was ${measuredExposure.exposureTimeNanos / 1e6}ms)")
            val probeExposure = ManualExposure(
                iso = measuredExposure.iso,
                exposureTimeNanos = probeShutter,
                aperture = measuredExposure.aperture,
                colorCorrectionGains = measuredExposure.colorCorrectionGains,
                colorCorrectionTransform = measuredExposure.colorCorrectionTransform
            )
            // The probe uses a default config: no HDR, no LNR, RAW off, infinity focus and quality
            // 85. Its output files are deleted immediately, because only the side effect on
            // manualExposureReliable is wanted.
            val probeConfig = CaptureConfig()  // defaults: no HDR, no LNR
            val probeOutput = captureManual(probeExposure, probeConfig, measuredExposure, targetDir)
            probeOutput?.jpegFile?.delete()
            probeOutput?.rawFile?.delete()
            // manualExposureReliable was set by the analysis inside captureManual
            Log.d(TAG, "Manual exposure validation: reliable=$manualExposureReliable")
        }

        // When manual focus is selected, set focus distance BEFORE capture so the
        // lens is already in position when the shutter fires.
        if (config.focusMode == FocusMode.MANUAL && config.manualFocusDistance > 0f) {
            // This runs before the capture session replaces the AE session, so the lens is already
            // moving.
            preFocusManual(config.manualFocusDistance, caps)
        }
        // Auto-lock focus is found on the AE session too, before the shutter fires.
        if (config.focusMode == FocusMode.AUTO_LOCK) {
            preFocusAuto()
        }

        // Build once — applied to all capture paths
        val lnmConfig = ExposureCalculator.LowNoiseConfig(
            enabled            = config.lnmEnabled,
            isoThresholdMultiplier = config.lnmThreshold,
            maxExposureTimeSeconds = config.maxShutterSeconds
        )

        val isHdrBracketed = config.hdrMode != "off"
        val shouldDoLNR = config.lnrMode == "fusion"

        // Standard single-frame path (no HDR). LNR fusion can be combined here.
        if (!isHdrBracketed) {
            if (shouldDoLNR) {
                // ── Shadow Fusion: capture 2 frames (EV0 center + EV+N over) and
                //    shadow-merge them.
                //    Fall back to single frame if no fusion exposures are available.
                Log.d(TAG, "Shadow Fusion: capturing 2-frame pair")
                val sfExp = ExposureCalculator.calculateShadowFusionExposures(
                    measured = measuredExposure,
                    capabilities = caps,
                    evCompensation = config.evCompensation,
                    lowNoiseConfig = lnmConfig
                )
                if (sfExp != null) {
                    return captureShadowFusionBurst(sfExp, config, measuredExposure, targetDir)
                }
                Log.w(TAG, "Shadow Fusion: fallback to single capture (shutter near cap)")
                // Fall through to standard single-frame path below
            }

            if (!manualExposureReliable) {
                // Manual exposure ignored — translate EV bias to AE-comp steps and let AE handle it
                val aeCompSteps = (config.evCompensation / caps.aeCompensationStep).toInt()
                Log.d(TAG, "AE-comp single capture (manual unreliable, EV steps=$aeCompSteps)")
                return captureWithAeComp(aeCompSteps, config, targetDir)
            } else {
                // Manual shutter/ISO exposure
                val manualExp = ExposureCalculator.calculateManualExposure(
                    measured = measuredExposure,
                    evCompensation = config.evCompensation,
                    capabilities = caps,
                    lowNoiseConfig = lnmConfig
                )
                Log.d(TAG, "Manual exposure: $manualExp")
                return captureManual(manualExp, config, measuredExposure, targetDir)
            }
        }

        // ── HDR bracketing ──
        val bracket = ExposureCalculator.calculateBracketedExposures(
            measured = measuredExposure,
            capabilities = caps,
            hdrMode = config.hdrMode,
            evCompensation = config.evCompensation,
            lowNoiseConfig = lnmConfig
        )
        Log.d(TAG, "HDR mode (${config.hdrMode}): capturing ${bracket.size}-frame bracket")
        return captureHdrBurst(bracket, config, measuredExposure, targetDir)
    }

    /**
     * Run only the AE convergence step of measureAndCapture.
     * Use this when you want to update the shutter speed indicator before capturing.
     */
    suspend fun measureAE(): MeasuredExposure? {
        if (cameraDevice == null) return null
        return measureAutoExposure()
    }

    /**
     * Like [measureAndCapture] but reuses an already-converged [measured] reading
     * instead of waiting for AE convergence again.
     *
     * Use this when you have called [measureAE] on the preview loop to drive the
     * shutter speed display, and want to capture with those exact readings.
     *
     * Handles manual-exposure validation on first call and routes to the correct
     * capture path (manual, AE-comp, HDR, Shadow Fusion) exactly like measureAndCapture.
     */
    suspend fun captureWithMeasuredExposure(
        measured: MeasuredExposure,
        config: CaptureConfig,
        outputDir: File? = null
    ): CaptureOutput? {
        if (cameraDevice == null) return null
        val caps = capabilities ?: return null
        val targetDir = outputDir ?: context.cacheDir

        // One-time validation
        if (!manualExposureValidated && caps.supportsManualExposure) {
            manualExposureValidated = true
            // Probe: shutter = AE's own value / 4 (see measureAndCapture).
            val probeShutter = (measured.exposureTimeNanos / 4).coerceIn(caps.exposureTimeRange)
            Log.d(TAG, "Validating manual exposure: probe shutter=${probeShutter / 1e6}ms (AE was ${measured.exposureTimeNanos / 1e6}ms)")
            val probeExposure = ManualExposure(
                iso = measured.iso,
                exposureTimeNanos = probeShutter,
                aperture = measured.aperture,
                colorCorrectionGains = measured.colorCorrectionGains,
                colorCorrectionTransform = measured.colorCorrectionTransform
            )
            val probeConfig = CaptureConfig()  // defaults: no HDR, no LNR
            val probeOutput = captureManual(probeExposure, probeConfig, measured, targetDir)
            probeOutput?.jpegFile?.delete()
            probeOutput?.rawFile?.delete()
            // manualExposureReliable was set by the analysis inside captureManual
            Log.d(TAG, "Manual exposure validation: reliable=$manualExposureReliable")
        }

        if (config.focusMode == FocusMode.MANUAL && config.manualFocusDistance > 0f) {
            preFocusManual(config.manualFocusDistance, caps)
        }
        if (config.focusMode == FocusMode.AUTO_LOCK) {
            preFocusAuto()
        }

        val lnmConfig = ExposureCalculator.LowNoiseConfig(
            enabled           = config.lnmEnabled,
            isoThresholdMultiplier = config.lnmThreshold,
            maxExposureTimeSeconds = config.maxShutterSeconds
        )
        val isHdrBracketed = config.hdrMode != "off"
        val shouldDoLNR = config.lnrMode == "fusion"

        if (!isHdrBracketed) {
            if (shouldDoLNR) {
                Log.d(TAG, "TestSuite Shadow Fusion: 2-frame pair")
                val sfExp = ExposureCalculator.calculateShadowFusionExposures(
                    measured = measured,      // ← reuse the already-converged reading
                    capabilities = caps,
                    evCompensation = config.evCompensation,
                    lowNoiseConfig = lnmConfig
                )
                if (sfExp != null) {
                    return captureShadowFusionBurst(sfExp, config, measured, targetDir)
                }
                Log.w(TAG, "TestSuite Shadow Fusion: fallback to single capture")
            }

            if (!manualExposureReliable) {
                val aeCompSteps = (config.evCompensation / caps.aeCompensationStep).toInt()
                Log.d(TAG, "TestSuite AE-comp single capture (EV steps=$aeCompSteps)")
                return captureWithAeComp(aeCompSteps, config, targetDir)
            } else {
                val manualExp = ExposureCalculator.calculateManualExposure(
                    measured = measured,
                    evCompensation = config.evCompensation,
                    capabilities = caps,
                    lowNoiseConfig = lnmConfig
                )
                Log.d(TAG, "TestSuite manual exposure: $manualExp")
                return captureManual(manualExp, config, measured, targetDir)
            }
        }

        val bracket = ExposureCalculator.calculateBracketedExposures(
            measured = measured,
            capabilities = caps,
            hdrMode = config.hdrMode,
            evCompensation = config.evCompensation,
            lowNoiseConfig = lnmConfig
        )
        Log.d(TAG, "TestSuite HDR (${config.hdrMode}): ${bracket.size}-frame bracket")
        return captureHdrBurst(bracket, config, measured, targetDir)
    }

    /**
     * Wait for AE convergence on the repeating AE measurement request.
     *
     * Convergence = three stable comparisons in a row (ISO within 50 units,
     * shutter within 5 ms). On timeout the last received reading is used.
     */
    private suspend fun measureAutoExposure(): MeasuredExposure? {
        ensureAESession()
        // The whole convergence loop is bounded by the two-second timeout. If no reading ever
        // arrives, the result falls back to lastMeasuredExposure, which is null before the first
        // AE frame.
        val converged = withTimeoutOrNull(AE_CONVERGENCE_TIMEOUT_MS) {
            var stableCount = 0
            var previous: MeasuredExposure? = null
            var convergedExposure: MeasuredExposure? = null

            while (convergedExposure == null) {
                // The channel is conflated, so each receive returns only the newest reading. Stale
                // frames queued during the delay are skipped, not compared one by one.
                val measured = aeChannel.receive()
                if (previous != null) {
                    // Stability means ISO differs by less than 50 and shutter by less than 5 ms
                    // from the previous reading. For example, 200→230 ISO and 33→35 ms both count
                    // as stable. Three such consecutive pairs, spaced about 100 ms apart, are
                    // required.
                    if (abs(measured.iso - previous.iso) < 50 &&
                        abs(measured.exposureTimeNanos - previous.exposureTimeNanos) < 5_000_000L
                    ) {
                        stableCount++
                        if (stableCount >= 3) {
                            Log.d(TAG, "AE converged: $measured")
                            convergedExposure = measured
                        }
                    } else {
                        // Any unstable pair resets the count, so convergence needs three stable
                        // comparisons in an uninterrupted run.
                        stableCount = 0
                    }
                }
                delay(AE_POLL_INTERVAL_MS)
                previous = measured
            }

            convergedExposure
        }

        if (converged == null) {
            Log.w(TAG, "AE convergence timeout, using last value: $lastMeasuredExposure")
            // Fallback to last measurement even if not converged
            return lastMeasuredExposure
        }

        return converged
    }


    /**
     * Pre-focus the lens to a fixed distance before capture.
     *
     * Sets CONTROL_AF_MODE_OFF + LENS_FOCUS_DISTANCE on a repeating preview
     * for a few frames so the lens has time to move before the shutter fires.
     * Called before capture when focusMode == MANUAL.
     */
    private suspend fun preFocusManual(focusDistance: Float, caps: CameraCapabilities) {
        val dev = cameraDevice ?: return
        val sess = ensureAESession() ?: return
        val surf = dummyImageReader?.surface ?: return
        if (!caps.canFocusManually) {
            Log.w(TAG, "Manual focus not supported, skipping pre-focus")
            return
        }
        Log.d(TAG, "Pre-focus: setting focus to ${focusDistance}D")
        // Wait until 15 frames have been delivered after setting the focus distance,
        // so the lens has had time to travel before the shutter opens in captureManual().
        // The wait ends after 15 frames or at a hard 500 ms wall-clock limit, whichever comes
        // first.
        val minFramesAfter = 15    // ~500 ms at 30 fps
        try {
            sess.stopRepeating()
            val prefocusBuilder = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surf)
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                // Focus is in diopters. 0 is infinity and minFocusDistance is the closest focus,
                // so the value is clamped into that range.
                val clampedDist = focusDistance.coerceIn(0f, caps.minFocusDistance)
                set(CaptureRequest.LENS_FOCUS_DISTANCE, clampedDist)
                applyZoomToRequest(this, currentZoomRatio)
            }
            var frameCount = 0
            var converged = false
            sess.setRepeatingRequest(
                prefocusBuilder.build(),
                object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureCompleted(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        result: TotalCaptureResult
                    ) {
                        frameCount++
                        if (frameCount >= minFramesAfter) {
                            converged = true
                        }
                    }
                },
                handler
            )
            val startTime = System.currentTimeMillis()
            // Block until enough frames have flowed or timeout (500ms)
            while (!converged && System.currentTimeMillis() - startTime < 500L) {
                delay(33L)
            }
            Log.d(TAG, "Pre-focus complete after $frameCount frames (${System.currentTimeMillis() - startTime}ms)")
            sess.stopRepeating()

        } catch (e: Exception) {
            Log.e(TAG, "Pre-focus failed", e)
            // Non-fatal — continue with capture regardless
        }
    }

    /**
     * Run one autofocus scan on the AE session and wait (at most 2 s) until focus locks, so the
     * AUTO_LOCK capture, in CONTROL_AF_MODE_AUTO without a trigger, keeps the lens where it is.
     */
    private suspend fun preFocusAuto() {
        val dev = cameraDevice ?: return
        val sess = ensureAESession() ?: return
        val surf = dummyImageReader?.surface ?: return
        try {
            val builder = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surf)
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                applyZoomToRequest(this, currentZoomRatio)
            }
            var locked = false
            val callback = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {
                    val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                    if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                        afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        locked = true
                    }
                }
            }
            sess.setRepeatingRequest(builder.build(), callback, handler)
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
            sess.capture(builder.build(), callback, handler)
            val startTime = System.currentTimeMillis()
            while (!locked && System.currentTimeMillis() - startTime < 2000L) {
                delay(33L)
            }
            Log.d(TAG, "Auto pre-focus: locked=$locked after ${System.currentTimeMillis() - startTime}ms")
            sess.stopRepeating()
        } catch (e: Exception) {
            Log.e(TAG, "Auto pre-focus failed", e)
        }
    }

    // ─── End AE Warmup & Measurement ───

    data class CaptureConfig(
        val evCompensation: Float = 0f,
        val rawEnabled: Boolean = false,
        val lnmEnabled: Boolean = true,
        val lnmThreshold: Float = 2.0f,
        val maxShutterSeconds: Double = 1.0,
        val focusMode: FocusMode = FocusMode.INFINITY,
        val manualFocusDistance: Float = 0f,
        val saturationAdjust: Float = 0f,
        val colorTempAdjust: Float = 0f,
        val hdrMode: String = "off",
        val lnrMode: String = "off",
        val jpegQuality: Int = 85
    )

    enum class FocusMode {
        INFINITY,
        AUTO_LOCK,
        MANUAL
    }

    /**
     * jpegFile is the final saved image. rawFile is null unless a DNG was written for the
     * reference frame.
     */
    data class CaptureOutput(
        val jpegFile: File,
        val rawFile: File?,
        val measuredExposure: MeasuredExposure,
        val manualExposure: ManualExposure
    )

    /**
     * Capture using fully manual exposure (PREFERRED).
     * Used for both center-frame calibration and HDR bracket frames.
     * Sets CONTROL_AE_MODE_OFF + exact ISO/shutter from ManualExposure.
     */
    private suspend fun captureManual(
        manualExposure: ManualExposure,
        config: CaptureConfig,
        measured: MeasuredExposure,
        outputDir: File
    ): CaptureOutput? {
        val device = cameraDevice ?: return null
        val caps = capabilities ?: return null

        /**
         * RAW requires the config option, device support and a known RAW size. All three must
         * hold, or only JPEG is configured.
         */
        val hasRaw = config.rawEnabled && caps.supportsRaw && caps.rawResolution != null

        return suspendCoroutine { continuation ->
            try {
                // When no JPEG size was found, 4000x3000 is assumed.
                val jpegRes = caps.jpegResolution ?: Pair(4000, 3000)
                val jpegWidth = jpegRes.first
                val jpegHeight = jpegRes.second
                Log.d(TAG, "JPEG capture resolution: ${jpegWidth}x${jpegHeight}")

                val jpegReader = ImageReader.newInstance(
                    jpegWidth, jpegHeight,
                    ImageFormat.JPEG, 2
                )
                val rawReader = if (hasRaw) {
                    val rawRes = caps.rawResolution!!
                    ImageReader.newInstance(
                        rawRes.first, rawRes.second, ImageFormat.RAW_SENSOR, 2
                    )
                } else null

                // Every output is pinned to the same physical camera, if one was selected.
                // Otherwise the logical camera routes the capture.
                val outputConfigs = mutableListOf(
                    OutputConfiguration(jpegReader.surface).apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            currentPhysicalCameraId?.let { setPhysicalCameraId(it) }
                            if (currentPhysicalCameraId != null) {
                                Log.d(TAG, "Capture session: targeting physical camera $currentPhysicalCameraId")
                            }
                        }
                    }
                )
                if (rawReader != null) {
                    outputConfigs.add(OutputConfiguration(rawReader.surface).apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            currentPhysicalCameraId?.let { setPhysicalCameraId(it) }
                        }
                    })
                }

                val captureResult = AtomicReference<TotalCaptureResult?>(null)
                val jpegImage = AtomicReference<Image?>(null)
                val rawImage = AtomicReference<Image?>(null)

                val sessionConfig = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputConfigs,
                    executor,
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            try {
                                val request = device.createCaptureRequest(
                                    CameraDevice.TEMPLATE_STILL_CAPTURE
                                ).apply {
                                    addTarget(jpegReader.surface)
                                    rawReader?.let { addTarget(it.surface) }

                                    // Manual exposure mode
                                    set(CaptureRequest.CONTROL_MODE,
                                        CaptureRequest.CONTROL_MODE_OFF)
                                    set(CaptureRequest.CONTROL_AE_MODE,
                                        CaptureRequest.CONTROL_AE_MODE_OFF)
                                    set(CaptureRequest.CONTROL_AWB_MODE,
                                        CaptureRequest.CONTROL_AWB_MODE_AUTO)

                                    // Apply exact manual exposure values
                                    set(CaptureRequest.SENSOR_SENSITIVITY,
                                        manualExposure.iso)
                                    set(CaptureRequest.SENSOR_EXPOSURE_TIME,
                                        manualExposure.exposureTimeNanos)
                                    set(CaptureRequest.LENS_APERTURE,
                                        manualExposure.aperture)

                                    // Apply WB from AE measurement
                                    applyColorCorrection(this, manualExposure, config)

                                    // Apply focus
                                    applyFocusMode(this, config, caps)

                                    applyZoomToRequest(this, currentZoomRatio)

                                    // JPEG quality hint (0-100)
                                    set(CaptureRequest.JPEG_QUALITY,
                                        config.jpegQuality.toByte())

                                    // JPEG orientation so EXIF rotation is correct
                                    set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation())

                                    set(CaptureRequest.TONEMAP_MODE,
                                        CaptureRequest.TONEMAP_MODE_FAST)
                                    set(CaptureRequest.SHADING_MODE,
                                        CaptureRequest.SHADING_MODE_HIGH_QUALITY)
                                    set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE,
                                        CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON)
                                }

                                var saved = false
                                // Saves once the capture result and all requested images have arrived
                                fun saveWhenComplete() {
                                    // Images and the capture result arrive on separate callbacks
                                    // in no fixed order. Each arrival calls this function, and
                                    // saving proceeds only once the result, the JPEG and, when
                                    // requested, the RAW image are all present.
                                    val result = captureResult.get() ?: return
                                    val jpeg = jpegImage.get() ?: return
                                    val raw = rawImage.get()
                                    if (rawReader != null && raw == null) return
                                    // The saved guard makes the save and the continuation resume
                                    // happen once, even if a late callback calls this function
                                    // again after completion.
                                    if (saved) return
                                    saved = true
                                    try {
                                        // The file name has one-second resolution, so two captures
                                        // within the same second produce the same name and the
                                        // later one overwrites the earlier. The HDR paths delete
                                        // each frame file before the next capture.
                                        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                                        val jpegFile = File(outputDir, "IMG_$ts.jpg")
                                        val buffer = jpeg.planes[0].buffer
                                        val bytes = ByteArray(buffer.remaining())
                                        buffer.get(bytes)
                                        FileOutputStream(jpegFile).use { it.write(bytes) }

                                        val rawFile = raw?.let { img ->
                                            currentCharacteristics?.let { saveRawImage(img, it, result, ts, outputDir) }
                                        }

                                        // The sensor reported AE's shutter instead of the requested one:
                                        // manual exposure is being ignored
                                        val actualExposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                                        // The shutter reported by the capture result is compared
                                        // with both the requested value and the AE reading. Manual
                                        // exposure is marked unreliable only when the sensor
                                        // reported a different shutter from the one requested and
                                        // that shutter equals AE's own value. A small rounding
                                        // difference from the requested value alone leaves the
                                        // flag untouched. Once false, the flag is never set back
                                        // to true in this class.
                                        if (actualExposure != null &&
                                            actualExposure != manualExposure.exposureTimeNanos &&
                                            actualExposure == measured.exposureTimeNanos
                                        ) {
                                            // This flag is read right after captureManual returns
                                            // by the probe in measureAndCapture and
                                            // captureWithMeasuredExposure, and by the HDR and
                                            // Shadow Fusion loops. Those loops abort and re-run
                                            // through the AE-comp branch. The flag must therefore
                                            // be written before the continuation resumes.
                                            manualExposureReliable = false
                                        }

                                        continuation.resume(
                                            CaptureOutput(jpegFile, rawFile, measured, manualExposure)
                                        )
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Failed to save capture", e)
                                        continuation.resume(null)
                                    } finally {
                                        // The images, both readers and the session are closed in
                                        // finally, so they are released whether the file writes
                                        // succeed or throw. The continuation has been resumed
                                        // exactly once by either the try or the catch branch.
                                        jpeg.close()
                                        raw?.close()
                                        jpegReader.close()
                                        rawReader?.close()
                                        session.close()
                                    }
                                }

                                // Listen for JPEG image
                                jpegReader.setOnImageAvailableListener(
                                    { reader ->
                                        reader.acquireNextImage()?.let { jpegImage.getAndSet(it)?.close() }
                                        saveWhenComplete()
                                    },
                                    handler
                                )

                                rawReader?.setOnImageAvailableListener(
                                    { reader ->
                                        reader.acquireNextImage()?.let { rawImage.getAndSet(it)?.close() }
                                        saveWhenComplete()
                                    },
                                    handler
                                )

                                session.capture(
                                    request.build(),
                                    object : CameraCaptureSession.CaptureCallback() {
                                        override fun onCaptureCompleted(
                                            session: CameraCaptureSession,
                                            request: CaptureRequest,
                                            result: TotalCaptureResult
                                        ) {
                                            captureResult.set(result)
                                            saveWhenComplete()
                                        }

                                        override fun onCaptureFailed(
                                            session: CameraCaptureSession,
                                            request: CaptureRequest,
                                            failure: CaptureFailure
                                        ) {
                                            Log.w(TAG, "Capture failed: reason=${failure.reason}")
                                            jpegReader.close()
                                            rawReader?.close()
                                            session.close()
                                            continuation.resume(null)
                                        }
                                    },
                                    handler
                                )

                            } catch (e: Exception) {
                                Log.w(TAG, "Capture error", e)
                                jpegReader.close()
                                rawReader?.close()
                                continuation.resume(null)
                            }
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) {
                            Log.w(TAG, "Capture session failed")
                            jpegReader.close()
                            rawReader?.close()
                            continuation.resume(null)
                        }
                    }
                )

                // This session replaces the AE metering session; ensureAESession starts it again.
                captureSession = null
                device.createCaptureSession(sessionConfig)

            } catch (e: Exception) {
                Log.e(TAG, "Capture failed", e)
                continuation.resume(null)
            }
        }
    }

    /**
     * AE-Compensation capture fallback for devices where manual ISO/shutter is ignored.
     *
     * Submits a single frame with CONTROL_AE_MODE_ON and aeExposureCompensation = [evSteps].
     * The camera picks its own ISO/shutter for the scene, then adjusts exposure by
     * [evSteps] × device AE comp step. For HDR bracketing this means:
     *   underExposed frame → evSteps negative → darker result → more highlight headroom
     *   overExposed frame  → evSteps positive → brighter result → clean shadow access
     */
    private suspend fun captureWithAeComp(
        evSteps: Int,
        config: CaptureConfig,
        outputDir: File
    ): CaptureOutput? {
        val device = cameraDevice ?: return null
        val caps   = capabilities ?: return null

        // Steps are clamped to the device range before use. The logged EV is the value actually
        // requested after clamping.
        val clampedSteps = evSteps.coerceIn(caps.aeCompensationRange)
        val actualEV     = clampedSteps.toFloat() * caps.aeCompensationStep

        Log.d(TAG, "AE-comp capture: EV steps=$clampedSteps (${if (actualEV >= 0) "+" else ""}${actualEV} EV)")

        return suspendCoroutine { continuation ->
            try {
                // The low-resolution YUV stream is added alongside the JPEG target, and its frames
                // are acquired and dropped at once. Its buffers therefore never fill up and stall
                // the session.
                val lowRes  = ImageReader.newInstance(DUMMY_PREVIEW_WIDTH, DUMMY_PREVIEW_HEIGHT, ImageFormat.YUV_420_888, 2)
                lowRes.setOnImageAvailableListener({ r -> r.acquireLatestImage()?.close() }, handler)

                val jpegRes = caps.jpegResolution ?: Pair(4000, 3000)
                val jpeg    = ImageReader.newInstance(jpegRes.first, jpegRes.second, ImageFormat.JPEG, 2)

                val outputs = listOf(lowRes, jpeg).map { reader ->
                    OutputConfiguration(reader.surface).apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            currentPhysicalCameraId?.let { setPhysicalCameraId(it) }
                        }
                    }
                }

                val captureResult = AtomicReference<TotalCaptureResult?>(null)
                val jpegImage = AtomicReference<Image?>(null)

                // This session replaces the AE metering session; ensureAESession starts it again.
                captureSession = null
                device.createCaptureSession(
                    SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        outputs,
                        executor,
                        object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(session: CameraCaptureSession) {
                                val request = device.createCaptureRequest(
                                    CameraDevice.TEMPLATE_STILL_CAPTURE
                                ).apply {
                                    addTarget(lowRes.surface)
                                    addTarget(jpeg.surface)
                                    set(CaptureRequest.CONTROL_MODE,    CaptureRequest.CONTROL_MODE_AUTO)
                                    set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                                    set(CaptureRequest.CONTROL_AWB_MODE,
                                        CaptureRequest.CONTROL_AWB_MODE_AUTO)
                                    set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, clampedSteps)
                                    applyFocusMode(this, config, caps)
                                    applyZoomToRequest(this, currentZoomRatio)
                                    set(CaptureRequest.JPEG_QUALITY, config.jpegQuality.toByte())
                                    set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation())
                                }

                                var saved = false
                                // Saves once both the capture result and the JPEG image have arrived
                                fun saveWhenComplete() {
                                    captureResult.get() ?: return
                                    val img = jpegImage.get() ?: return
                                    if (saved) return
                                    saved = true
                                    try {
                                        val ts  = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                                        val orig = File(outputDir, "IMG_$ts.jpg")
                                        val buffer = img.planes[0].buffer
                                        val bytes = ByteArray(buffer.remaining())
                                        buffer.get(bytes)
                                        FileOutputStream(orig).use { it.write(bytes) }

                                        // AE-comp captures do not read back the exposure the
                                        // camera used. Fixed placeholder values are returned: ISO
                                        // 100, zero exposure time, and the lens default aperture.
                                        // Callers must not treat these as measured values.
                                        val measuredExp = MeasuredExposure(
                                            iso = 100,
                                            exposureTimeNanos = 0L,
                                            aperture = caps.aperture,
                                            awbMode = CaptureResult.CONTROL_AWB_MODE_AUTO,
                                            colorCorrectionGains = null,
                                            colorCorrectionTransform = null
                                        )
                                        val manualExp = ManualExposure(
                                            iso = 100,
                                            exposureTimeNanos = 0L,
                                            aperture = caps.aperture,
                                            colorCorrectionGains = null,
                                            colorCorrectionTransform = null
                                        )
                                        continuation.resume(
                                            CaptureOutput(
                                                jpegFile = orig,
                                                rawFile = null,
                                                measuredExposure = measuredExp,
                                                manualExposure = manualExp
                                            )
                                        )
                                    } catch (e: Exception) {
                                        Log.e(TAG, "AE-comp save failed", e)
                                        continuation.resume(null)
                                    } finally {
                                        img.close()
                                        lowRes.close()
                                        jpeg.close()
                                        session.close()
                                    }
                                }

                                lowRes.setOnImageAvailableListener(
                                    { r -> r.acquireLatestImage()?.close() }, handler
                                )
                                jpeg.setOnImageAvailableListener(
                                    { r ->
                                        val img = r.acquireLatestImage()
                                        // Only JPEG-format images are kept. Anything else is
                                        // closed at once, so no buffer from this reader stays
                                        // held.
                                        if (img != null && img.format == ImageFormat.JPEG) {
                                            // getAndSet closes any earlier image that was not yet
                                            // consumed. At most one acquired image is held, which
                                            // keeps the reader within its two-buffer limit.
                                            val old = jpegImage.getAndSet(img)
                                            old?.close()
                                            saveWhenComplete()
                                        } else {
                                            img?.close()
                                        }
                                    }, handler
                                )

                                session.capture(
                                    request.build(),
                                    object : CameraCaptureSession.CaptureCallback() {
                                        override fun onCaptureCompleted(
                                            s: CameraCaptureSession,
                                            req: CaptureRequest,
                                            result: TotalCaptureResult
                                        ) {
                                            captureResult.set(result)
                                            saveWhenComplete()
                                        }
                                        override fun onCaptureFailed(
                                            s: CameraCaptureSession,
                                            req: CaptureRequest,
                                            f: CaptureFailure
                                        ) {
                                            Log.w(TAG, "AE-comp capture failed: ${f.reason}")
                                            jpegImage.getAndSet(null)?.close()
                                            lowRes.close(); jpeg.close(); session.close()
                                            continuation.resume(null)
                                        }
                                    },
                                    handler
                                )
                            }
                            override fun onConfigureFailed(session: CameraCaptureSession) {
                                Log.w(TAG, "AE-comp session failed")
                                lowRes.close(); jpeg.close()
                                continuation.resume(null)
                            }
                        }
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "AE-comp capture error", e)
                continuation.resume(null)
            }
        }
    }

    /**
     * Capture N bracketed frames and merge them.
     *
     * Preferred path (manualExposureReliable = true): each bracket frame uses its own
     * CONTROL_AE_MODE_OFF exposure, collected via [captureManual] per frame.
     *
     * Fallback path (manualExposureReliable = false): when the camera ignores manual
     * ISO/shutter, Auto-Exposure Compensation bracketing is used instead.
     * The camera picks its own ISO/shutter for the scene; only the EV bias changes.
     */
    private suspend fun captureHdrBurst(
        exposures: List<ManualExposure>,
        config: CaptureConfig,
        measured: MeasuredExposure,
        outputDir: File
    ): CaptureOutput? {
        val caps = capabilities ?: return null

        if (manualExposureReliable) {
            // ── Primary path: sequential manual-exposure captures ──
            //
            // A fresh capture session is opened for each frame.
            //
            // Only the center frame requests RAW (it is the "normal exposure"
            // reference).
            Log.d(TAG, "HDR sequential: ${exposures.size} frames, separate sessions per frame")
            val jpegBuffers = mutableListOf<ByteArray>()
            // With two or more exposures, index 1 is treated as the center (EV0) frame. This
            // assumes the bracket list is ordered under, center, over. With a single exposure,
            // index 0 is used.
            val centerFrameIndex = if (exposures.size >= 2) 1 else 0
            var centerRawFile: File? = null

            for ((fi, frameExp) in exposures.withIndex()) {
                // Only the center frame keeps RAW enabled, so at most one DNG survives the burst.
                // RAW files from other frames are deleted below.
                val frameConfig = if (fi == centerFrameIndex) config
                                  else config.copy(rawEnabled = false)
                // Each call opens and closes its own session — intentional.
                val frameOutput = captureManual(frameExp, frameConfig, measured, outputDir)
                if (frameOutput != null) {
                    val jpegBytes = frameOutput.jpegFile.readBytes()
                    jpegBuffers.add(jpegBytes)
                    Log.d(TAG, "HDR frame ${fi + 1}/${exposures.size}: ISO ${frameExp.iso} ${frameExp.shutterSpeedString} \u2192 ${jpegBytes.size / 1024} KB")
                    if (fi == centerFrameIndex) {
                        centerRawFile = frameOutput.rawFile  // keep center frame RAW
                    } else {
                        frameOutput.rawFile?.delete()
                    }
                    frameOutput.jpegFile.delete()
                } else {
                    Log.e(TAG, "HDR frame ${fi + 1}/${exposures.size}: capture failed")
                }
                // If the capture revealed broken manual exposure, abort and use fallback
                if (!manualExposureReliable) {
                    Log.w(TAG, "HDR: manual exposure unreliable detected at frame ${fi + 1}, redoing with AE-comp")
                    jpegBuffers.clear()
                    centerRawFile?.delete()
                    // This recursion terminates because manualExposureReliable is now false, so
                    // the second call takes the AE-comp branch and never comes back here. Frames
                    // already collected are discarded so that manual and AE-comp frames are never
                    // merged together.
                    return captureHdrBurst(exposures, config, measured, outputDir)
                }
            }

            if (jpegBuffers.size < 2) {
                Log.e(TAG, "HDR: not enough frames for merge (${jpegBuffers.size})")
                return null
            }

            val hdrTs = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val outputFile = File(outputDir, "IMG_${hdrTs}.jpg")

            Log.d(TAG, "HDR merge: ${jpegBuffers.size} frames collected")
            val merged = HdrMerger.merge(jpegBuffers, outputFile, fullResolution = canMergeFullRes)
            if (!merged) {
                Log.w(TAG, "HDR merge failed, falling back to center frame")
                // Save the center frame directly as fallback
                outputFile.outputStream().use { out ->
                    out.write(jpegBuffers[minOf(centerFrameIndex, jpegBuffers.size - 1)])
                }
            }
            return if (outputFile.exists()) {
                // The exposure reported here is exposures[centerFrameIndex], even when the saved
                // file is the merge. This is the center frame's settings, not those of the merged
                // result.
                CaptureOutput(outputFile, centerRawFile, measured, exposures[centerFrameIndex])
            } else null

        } else {
            // ── AE-Compensation fallback path ──
            // Captures under, normal, over frames by varying the camera's internal EV bias.
            val hdrSpread = when (config.hdrMode) {
                "low"    -> 1.0f
                "medium" -> 2.0f
                "strong" -> 3.0f
                else     -> 3.0f
            }

            // Spreads are in EV, not device steps. They are converted per frame using the device
            // AE comp step. For example, "medium" gives ±2 EV, which at a 1/3 EV step is ±6 steps
            // before clamping to the device range. Any unknown mode falls back to the strongest
            // spread.
            val evBiases = listOf(-hdrSpread, 0f, hdrSpread)
            
            Log.d(TAG, "HDR AE-comp fallback: ${evBiases.size} frames (\u00b1$hdrSpread EV), device range: ${caps.aeCompensationRange.first}..${caps.aeCompensationRange.last} steps")

            val jpegBuffers = mutableListOf<ByteArray>()
            for ((fi, evBias) in evBiases.withIndex()) {
                // toInt truncates toward zero, so a spread that does not divide evenly into steps
                // comes out slightly smaller in magnitude. For example, 1 EV at a 0.3 step gives 3
                // steps, or 0.9 EV.
                val requestedSteps = (evBias / caps.aeCompensationStep).toInt()
                val clampedSteps = requestedSteps.coerceIn(
                    caps.aeCompensationRange.first, caps.aeCompensationRange.last
                )
                if (clampedSteps != requestedSteps) {
                    Log.w(TAG, "HDR AE-comp: EV steps clamped from $requestedSteps to $clampedSteps (device limit)")
                }
                // Each frame gets its own complete capture session.
                val frameConfig = config.copy(rawEnabled = false)  // RAW not useful in AE-comp mode
                val frameOutput = captureWithAeComp(clampedSteps, frameConfig, outputDir)
                if (frameOutput != null) {
                    val jpegBytes = frameOutput.jpegFile.readBytes()
                    jpegBuffers.add(jpegBytes)
                    Log.d(TAG, "HDR AE-comp frame ${fi + 1}/${evBiases.size}: EV${if (evBias >= 0) "+" else ""}$evBias (steps=$clampedSteps) \u2192 ${jpegBytes.size / 1024} KB")
                    // The frame bytes are kept in memory; delete the individual JPEG.
                    frameOutput.jpegFile.delete()
                } else {
                    Log.e(TAG, "HDR AE-comp frame ${fi + 1}/${evBiases.size}: capture failed")
                }
            }

            if (jpegBuffers.size < 2) {
                Log.e(TAG, "HDR AE-comp: not enough frames (${jpegBuffers.size})")
                return null
            }

            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val mergeFile = File(outputDir, "IMG_$ts.jpg")
            val merged = HdrMerger.merge(jpegBuffers, mergeFile, fullResolution = canMergeFullRes)
            if (!merged) {
                mergeFile.outputStream().use { it.write(jpegBuffers[minOf(1, jpegBuffers.size - 1)]) }
            }
            return if (mergeFile.exists()) {
                // In AE-comp mode the reported exposure is only the calculated bracket entry. The
                // camera chose its own ISO and shutter, and those values are not read back.
                CaptureOutput(mergeFile, null, measured, exposures.getOrNull(1) ?: exposures[0])
            } else null
        }
    }

    /**
     * Shadow Fusion burst: capture 2 frames, shadow-merge them, save as one JPEG.
     *
     * Frame order:
     *   CENTER — EV0, contains the highlights
     *   OVER   — EV+N, captures shadow / dark areas
     *
     * OVER is only used as a shadow data source for the merge.
     *
     * Only the CENTER frame requests RAW.
     */
    private suspend fun captureShadowFusionBurst(
        sfExposures: ExposureCalculator.ShadowFusionExposures,
        config: CaptureConfig,
        measured: MeasuredExposure,
        outputDir: File
    ): CaptureOutput? {
        val caps = capabilities ?: return null

        if (manualExposureReliable) {
            Log.d(TAG, "Shadow Fusion sequential: 2 frames, separate sessions")

            // Frame 1 — center (EV0, contains highlights, with RAW)
            val centerOutput = captureManual(sfExposures.center, config, measured, outputDir)
            if (centerOutput == null) {
                Log.e(TAG, "Shadow Fusion: center frame capture failed")
                return null
            }
            if (!manualExposureReliable) {
                Log.w(TAG, "SF: manual exposure unreliable detected on center frame, redoing with AE-comp")
                centerOutput.jpegFile.delete()
                centerOutput.rawFile?.delete()
                // The same single-level recursion as in the HDR path applies here: the flag is
                // false, so the re-entry goes straight to the AE-comp branch.
                return captureShadowFusionBurst(sfExposures, config, measured, outputDir)
            }
            val centerBytes = centerOutput.jpegFile.readBytes()
            Log.d(TAG, "SF center: ISO ${sfExposures.center.iso} ${sfExposures.center.shutterSpeedString} \u2192 ${centerBytes.size / 1024} KB")

            // Frame 2 — over (EV+N, shadow data; no RAW needed)
            val overConfig = config.copy(rawEnabled = false)
            val overOutput = captureManual(sfExposures.over, overConfig, measured, outputDir)
            if (overOutput == null) {
                Log.e(TAG, "Shadow Fusion: over frame capture failed, returning center frame")
                // If the over frame fails, the center capture is returned as-is. Its files stay on
                // disk as the result, so it is not deleted here.
                return centerOutput
            }
            val overBytes = overOutput.jpegFile.readBytes()
            Log.d(TAG, "SF over: ISO ${sfExposures.over.iso} ${sfExposures.over.shutterSpeedString} \u2192 ${overBytes.size / 1024} KB")
            overOutput.jpegFile.delete()   // over-frame JPEG no longer needed after merge

            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val outputFile = File(outputDir, "IMG_${ts}_sf.jpg")

            Log.d(TAG, "Shadow Fusion merge: 2 frames collected")
            val merged = ShadowFusionMerger.merge(
                centerBytes, overBytes,
                evOffset = sfExposures.actualEvOffset,
                outputFile = outputFile,
                fullResolution = canMergeFullRes
            )

            // Delete intermediate center JPEG (outputFile is the merged result)
            centerOutput.jpegFile.delete()

            return if (merged && outputFile.exists()) {
                CaptureOutput(outputFile, centerOutput.rawFile, measured, sfExposures.center)
            } else {
                Log.w(TAG, "Shadow Fusion merge failed, saving center frame")
                // On a failed merge, the center bytes are written to the "_sf" file name. The
                // caller always receives the same naming whether or not the merge succeeded. The
                // original center JPEG was already deleted above.
                outputFile.outputStream().use { it.write(centerBytes) }
                CaptureOutput(outputFile, centerOutput.rawFile, measured, sfExposures.center)
            }

        } else {
            // ── AE-Comp fallback: camera controls exposure, only the EV bias changes ──
            // Center frame at EV=0, over frame at +N EV bias.  Same shadow-merge logic applies.
            val evBoost       = sfExposures.actualEvOffset
            val centerSteps   = 0
            val requestedOverSteps = (evBoost / caps.aeCompensationStep).toInt()
            val overSteps     = requestedOverSteps
                .coerceAtMost(caps.aeCompensationRange.last)
            if (overSteps != requestedOverSteps) {
                Log.w(TAG, "SF AE-comp: over EV steps clamped from $requestedOverSteps to $overSteps (device limit)")
            }

            Log.d(TAG, "Shadow Fusion AE-comp fallback: center EV0, over +${evBoost}EV (steps=$overSteps)")

            val centerOutput = captureWithAeComp(centerSteps, config, outputDir)
            if (centerOutput == null) {
                Log.e(TAG, "SF AE-comp: center frame failed"); return null
            }
            val centerBytes  = centerOutput.jpegFile.readBytes()
            Log.d(TAG, "SF AE-comp center: ${centerBytes.size / 1024} KB")

            val overConfig = config.copy(rawEnabled = false)
            val overOutput = captureWithAeComp(overSteps, overConfig, outputDir)
            if (overOutput == null) {
                Log.e(TAG, "SF AE-comp: over frame failed, returning center")
                return centerOutput
            }
            val overBytes = overOutput.jpegFile.readBytes()
            Log.d(TAG, "SF AE-comp over: ${overBytes.size / 1024} KB")
            overOutput.jpegFile.delete()

            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val outputFile = File(outputDir, "IMG_${ts}_sf.jpg")

            // The EV boost passed to the merger is the requested offset, even if the steps were
            // clamped or truncated above. In that case the boost can differ from what the device
            // actually applied.
            val merged = ShadowFusionMerger.merge(centerBytes, overBytes, evBoost, outputFile, fullResolution = canMergeFullRes)
            centerOutput.jpegFile.delete()

            return if (merged && outputFile.exists()) {
                CaptureOutput(outputFile, null, measured, sfExposures.center)
            } else {
                outputFile.outputStream().use { it.write(centerBytes) }
                CaptureOutput(outputFile, null, measured, sfExposures.center)
            }
        }
    }

    private fun applyColorCorrection(
        builder: CaptureRequest.Builder,
        manualExposure: ManualExposure,
        config: CaptureConfig
    ) {
        // Without measured gains, nothing is set, so AWB stays on auto. No transform or saturation
        // is applied either, since the whole function returns here.
        val auto = manualExposure.colorCorrectionGains ?: run {
            Log.w(TAG, "No WB gains available")
            return
        }

        // Calculate adjusted white balance gains
        // colorTempAdjust maps to a temperature shift
        val tempShift = config.colorTempAdjust * 0.5f

        // Apply temperature adjustment (adjust red/blue balance)
        val adjustedR = auto[0] * (1f + tempShift)
        val adjustedGreenEven = auto[1]
        val adjustedGreenOdd = auto[2]
        val adjustedB = auto[3] / (1f + tempShift)

        // Manual WB mode
        builder.set(
            CaptureRequest.COLOR_CORRECTION_MODE,
            CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX
        )

        // Set white balance gains
        val rggbVector = RggbChannelVector(
            adjustedR,
            adjustedGreenEven,
            adjustedGreenOdd,
            adjustedB
        )
        builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, rggbVector)

        // ── Saturation adjustment ──
        // Apply saturation to the color correction matrix (the 3x3 transform applied
        // after the WB gains), leaving the WB gains untouched.
        val sat = config.saturationAdjust  // 0 = neutral

        val baseTransform = manualExposure.colorCorrectionTransform

        // Exact-zero comparison: any non-zero saturation, however small, takes the matrix path
        // below.
        if (sat == 0f) {
            // Neutral: just set the base transform
            if (baseTransform != null) {
                // At zero saturation, the measured transform is passed through as-is.
                builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, ColorSpaceTransform(baseTransform))
            }
            return
        }

        // Build a saturation matrix and multiply it onto the base transform.

        // If sat is 0, satBoost is 1.0 (neutral). If sat is +1, satBoost is 2.0.
        val satBoost = 1 + sat

        // Standard BT.709 luma weights
        val r_ = 0.2126f * (1 - satBoost)
        val g_ = 0.7152f * (1 - satBoost)
        val b_ = 0.0722f * (1 - satBoost)

        val satMatrix = floatArrayOf(
            r_ + satBoost,  g_,            b_,             // R
            r_,             g_ + satBoost, b_,             // G
            r_,             g_,            b_ + satBoost   // B
        )

        val finalTransform: IntArray = if (baseTransform != null) {
            // Convert rational base transform to float matrix [9]
            // Row/column layout: transform[row * 3 + col]
            
            // Calculate: finalMatrix = satMatrix x baseMatrix
            // baseTransform stores pairs: [num, denom] for each of the 9 elements
            val baseFloat = FloatArray(9)
            for (i in 0..8) {
                val num = baseTransform[i * 2]
                val den = baseTransform[i * 2 + 1]
                // This decodes the pair layout written in startAEMeasurement.
                baseFloat[i] = num.toFloat() / den
            }
                
            val result = FloatArray(9)
            for (row in 0..2) {
                for (col in 0..2) {
                    // Row-major matrix multiply: result[row, col] = sum(sat[row, k] * base[k, col])
                    val rowOff = row * 3
                    // Row-major product sat × base: the saturation matrix is applied after the
                    // camera's own color transform.
                    result[rowOff + col] =
                        satMatrix[rowOff + 0] * baseFloat[0 * 3 + col] +
                        satMatrix[rowOff + 1] * baseFloat[1 * 3 + col] +
                        satMatrix[rowOff + 2] * baseFloat[2 * 3 + col]
                }
            }
            result
        } else {
            // No base transform — apply sat matrix directly
            satMatrix
        }.let { matrix ->
            // Encode to ColorSpaceTransform of 18 ints (rational: [num0,den0, num1,den1, ...])
            val transformInt = IntArray(18)
            for (en in 0..8) {
                // Elements are stored as thousandths with truncation. For example, 1.2345 becomes
                // 1234/1000. Precision finer than 0.001 is lost.
                val fval = matrix[en] * 1000f
                val numInt = fval.toInt()
                val denInt = 1000
                // Scale to integer precision
                transformInt[en * 2]     = numInt
                transformInt[en * 2 + 1] = denInt
            }
            transformInt
        }

        builder.set(
            CaptureRequest.COLOR_CORRECTION_TRANSFORM,
            ColorSpaceTransform(finalTransform)
        )
    }


    private fun applyFocusMode(
        builder: CaptureRequest.Builder,
        config: CaptureConfig,
        caps: CameraCapabilities
    ) {
        when (config.focusMode) {
            FocusMode.INFINITY -> {
                builder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF
                )
                // A focus distance of 0 diopters means infinity.
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f)
                Log.d(TAG, "Focus: INFINITY")
            }

            FocusMode.AUTO_LOCK -> {
                builder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_AUTO
                )
                // No trigger here: preFocusAuto already locked focus, and AUTO mode keeps the lens.
                builder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE
                )
                Log.d(TAG, "Focus: AUTO_LOCK")
            }

            FocusMode.MANUAL -> {
                if (caps.canFocusManually) {
                    builder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF
                    )
                    val focusDistance = config.manualFocusDistance
                        .coerceIn(0f, caps.minFocusDistance)
                    builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance)
                    Log.d(TAG, "Focus: MANUAL at ${focusDistance}D")
                } else {
                    // Fallback to infinity
                    builder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF
                    )
                    builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f)
                    Log.w(TAG, "Manual focus not supported, using infinity")
                }
            }
        }
    }

    /**
     * Save a captured RAW Image as a DNG file.
     * Returns the file, or null if saving failed.
     */
    private fun saveRawImage(
        image: Image,
        characteristics: CameraCharacteristics,
        result: TotalCaptureResult,
        timestamp: String,
        outputDir: File
    ): File? {
        val dngFile = File(outputDir, "IMG_$timestamp.dng")

        // Log aperture/focal presence in the characteristics
        val aperturesList = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
        val focalsArray = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        Log.d(TAG, "DNG characteristics: aperture=${aperturesList?.contentToString()}, focal=${focalsArray?.contentToString()}")

        return try {
            FileOutputStream(dngFile).use { output ->
                val creator = DngCreator(characteristics, result)
                // The DNG orientation uses the same angle as the JPEG, mapped to the matching EXIF
                // rotation constant.
                val orientation = when (getJpegOrientation()) {
                    90 -> ExifInterface.ORIENTATION_ROTATE_90
                    180 -> ExifInterface.ORIENTATION_ROTATE_180
                    270 -> ExifInterface.ORIENTATION_ROTATE_270
                    else -> ExifInterface.ORIENTATION_NORMAL
                }
                creator.setOrientation(orientation)
                creator.writeImage(output, image)
                creator.close()
            }
            Log.d(TAG, "DNG saved: ${dngFile.absolutePath} (${dngFile.length() / 1024 / 1024}MB)")
            dngFile
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save DNG", e)
            null
        }
    }

    private fun applyZoomToRequest(requestBuilder: CaptureRequest.Builder, zoomRatio: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the zoom ratio key is used directly, and the crop region is not set.
            requestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio)
        } else {
            // Only apply crop region if it's not a physical sub-camera
            if (currentPhysicalCameraId == null && zoomRatio > 1.0f) {
                sensorArraySize?.let { sensorRect ->
                    val cropW = (sensorRect.width() / zoomRatio).toInt()
                    val cropH = (sensorRect.height() / zoomRatio).toInt()
                    val cropX = (sensorRect.width() - cropW) / 2
                    val cropY = (sensorRect.height() - cropH) / 2
                    val cropRect = Rect(cropX, cropY, cropX + cropW, cropY + cropH)
                    requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect)
                }
            }
        }
    }

    /**
     * Compute the JPEG_ORIENTATION value to embed in saved images.
     * jpegOrientation = (sensorOrientation + deviceOrientation) % 360
     */
    private fun getJpegOrientation(): Int {
        val sensor = capabilities?.sensorOrientation ?: return 0
        // Example: sensor orientation 90 with the device at 270 gives (90+270)%360 = 0. The value
        // is 0 when capabilities are not yet loaded.
        return (sensor + currentDeviceOrientation) % 360
    }

    fun release() {
        try {
            orientationListener.disable()
            captureSession?.close()
            cameraDevice?.close()
            dummyImageReader?.close()
            handlerThread.quitSafely()
            // Closing the channel after the thread quits stops any pending measureAutoExposure
            // receive.
            aeChannel.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing camera", e)
        }

        // The references are cleared even if a close threw, so later calls see no device and
        // return null.
        captureSession = null
        cameraDevice = null
        dummyImageReader = null
    }
}
