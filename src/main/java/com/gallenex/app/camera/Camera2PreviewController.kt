package com.gallenex.app.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executors

/**
 * Camera2 API Preview Controller with Zoom Support
 *
 * - CONTROL_ZOOM_RATIO support for Android 11+
 * - Optional targeting of a physical camera behind the logical back camera
 */
class Camera2PreviewController(private val context: Context) {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var cameraDevice: CameraDevice? = null

    private var captureSession: CameraCaptureSession? = null
    private var previewSurface: Surface? = null
    private var currentLogicalCameraId: String? = null
    private var currentPhysicalCameraId: String? = null
    private var currentZoomRatio: Float = 1.0f

    private val handlerThread = HandlerThread("Camera2PreviewThread").apply { start() }
    private val handler = Handler(handlerThread.looper)
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Start preview on the specified physical camera with zoom support.
     *
     * @param surfaceTexture The SurfaceTexture to render to
     * @param previewSize The size for the preview
     * @param physicalCameraId The physical camera ID, or null for the logical camera
     * @param zoomRatio The zoom ratio, applied only when no physical camera is targeted
     * @param onError Error callback
     */
    fun startPreview(
        surfaceTexture: SurfaceTexture,
        previewSize: Size,
        physicalCameraId: String? = null,
        zoomRatio: Float = 1.0f,
        onError: (String) -> Unit = {}
    ) {
        try {
            // Find the back camera (logical or virtual multi-camera)
            val logicalCameraId = cameraManager.cameraIdList.firstOrNull { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                lensFacing == CameraCharacteristics.LENS_FACING_BACK
            } ?: throw Exception("No back camera found")

            currentLogicalCameraId = logicalCameraId
            currentPhysicalCameraId = physicalCameraId
            currentZoomRatio = zoomRatio

            Log.d(TAG, "Starting preview: logical=$logicalCameraId, physical=$physicalCameraId, zoom=$zoomRatio")

            // Set up the preview surface
            surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height)
            val surface = Surface(surfaceTexture)
            previewSurface = surface

            // Open the logical camera device. When targeting a physical camera,
            // use OutputConfiguration.setPhysicalCameraId() in the session config
            // so Android auto-routes to the correct physical sensor.
            cameraManager.openCamera(logicalCameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    Log.d(TAG, "Camera opened: $logicalCameraId")
                    // stopPreview (or a newer start) ran while this camera was opening: give it back.
                    if (previewSurface !== surface) {
                        camera.close()
                        return
                    }
                    cameraDevice = camera
                    createPreviewSession(onError)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    Log.w(TAG, "Camera disconnected")
                    camera.close()
                    cameraDevice = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e(TAG, "Camera error: $error")
                    camera.close()
                    cameraDevice = null
                    onError("Camera error: $error")
                }
            }, handler)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start preview", e)
            onError(e.message ?: "Unknown error")
        }
    }

    @Suppress("DEPRECATION")
    private fun createPreviewSession(onError: (String) -> Unit) {
        // Runs on the camera handler thread after onOpened; if stopPreview already cleared the
        // device or surface, the session is silently not created.
        val device = cameraDevice ?: return
        val surface = previewSurface ?: return

        try {
            val outputConfig = OutputConfiguration(surface)
            // setPhysicalCameraId exists only from API 28, so on older devices the preview always
            // streams from the logical camera even when a physical ID was passed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P &&
                currentPhysicalCameraId != null) {
                outputConfig.setPhysicalCameraId(currentPhysicalCameraId)
                Log.d(TAG, "Preview session: targeting physical camera $currentPhysicalCameraId")
            }

            val sessionConfig = SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                listOf(outputConfig),
                executor,
                object : CameraCaptureSession.StateCallback() {
                    // This callback arrives on the single-thread executor, not the camera handler,
                    // so captureSession is written from a different thread than cameraDevice.
                    override fun onConfigured(session: CameraCaptureSession) {
                        Log.d(TAG, "Preview session configured")
                        captureSession = session
                        startRepeatingPreview(onError)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Log.e(TAG, "Preview session configuration failed")
                        onError("Session configuration failed")
                    }
                }
            )
            device.createCaptureSession(sessionConfig)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create preview session", e)
            onError(e.message ?: "Unknown error")
        }
    }

    private fun startRepeatingPreview(onError: (String) -> Unit) {
        val device = cameraDevice ?: return
        val session = captureSession ?: return
        val surface = previewSurface ?: return

        try {
            val requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)

                // Set continuous auto-focus
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

                // Set auto-exposure
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)

                // Only apply CONTROL_ZOOM_RATIO when using a logical/virtual camera
                // (currentPhysicalCameraId == null). For physical cameras (UW/main/tele),
                // no zoom is applied.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R &&
                    currentPhysicalCameraId == null) {
                    set(CaptureRequest.CONTROL_ZOOM_RATIO, currentZoomRatio)
                    Log.d(TAG, "Applied CONTROL_ZOOM_RATIO: $currentZoomRatio")
                }
            }

            // The repeating request replaces any earlier one on this session; a null listener
            // means per-frame results are not observed.
            session.setRepeatingRequest(requestBuilder.build(), null, handler)
            Log.d(TAG, "Preview started")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start repeating preview", e)
            onError(e.message ?: "Unknown error")
        }
    }

    /**
     * Switch to a different camera with zoom
     * Note: the zoom ratio is only applied when no physical camera is targeted.
     */
    fun switchCamera(
        surfaceTexture: SurfaceTexture,
        previewSize: Size,
        physicalCameraId: String?,
        zoomRatio: Float,
        onError: (String) -> Unit = {}
    ) {
        // Closing first frees the device before it is reopened; opening a second CameraDevice on
        // the same ID while the first is held would fail or evict it.
        stopPreview()
        startPreview(surfaceTexture, previewSize, physicalCameraId, zoomRatio, onError)
    }

    /**
     * Stop the preview
     */
    fun stopPreview() {
        try {
            // stopRepeating can throw if the session or device is already closed, so it shares the
            // try with close and the fields are cleared regardless.
            captureSession?.stopRepeating()
            captureSession?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping session", e)
        }
        captureSession = null

        cameraDevice?.close()
        cameraDevice = null

        // The Surface wraps the caller's SurfaceTexture; releasing it here does not release the
        // texture, which startPreview wraps again on the next start.
        previewSurface?.release()
        previewSurface = null
    }

    /**
     * Release all resources
     */
    fun release() {
        // The preview is stopped before the thread and executor go down, so the close calls are
        // not left depending on a quitting looper.
        stopPreview()
        // quitSafely lets already queued camera callbacks run, but anything posted afterwards is
        // dropped.
        handlerThread.quitSafely()
        executor.shutdown()
    }

    /**
     * Get optimal preview size for a physical camera
     */
    fun getOptimalPreviewSize(targetWidth: Int, targetHeight: Int, physicalCameraId: String? = null): Size {
        // Before any preview has started, the first back-facing camera is looked up again,
        // matching the choice startPreview makes.
        val cameraId = currentLogicalCameraId ?: run {
            // Find back camera
            cameraManager.cameraIdList.firstOrNull { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: return Size(1920, 1440)
        }

        // Physical camera characteristics are queried only from API 28; below that the logical
        // camera's sizes are used.
        val actualCameraId = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P &&
            physicalCameraId != null) {
            physicalCameraId
        } else {
            cameraId
        }

        val characteristics = try {
            cameraManager.getCameraCharacteristics(actualCameraId)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get characteristics for $actualCameraId, using logical camera")
            // This fallback is not guarded, so if the logical camera lookup also throws, the
            // exception reaches the caller.
            cameraManager.getCameraCharacteristics(cameraId)
        }

        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: return Size(1920, 1440)

        val sizes = map.getOutputSizes(SurfaceTexture::class.java) ?: return Size(1920, 1440)

        // Get the sensor's active array size to determine native aspect ratio
        val activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        // The active array gives the sensor's native shape, e.g. 4000x3000 yields 1.333.
        val sensorAspectRatio = if (activeArraySize != null) {
            activeArraySize.width().toFloat() / activeArraySize.height()
        } else {
            4f / 3f // Default to 4:3 if we can't get sensor info
        }

        Log.d(TAG, "Sensor aspect ratio for $actualCameraId: $sensorAspectRatio")

        // Filter sizes that match the sensor's native aspect ratio (within 5% tolerance)
        // and are <= 1920 wide
        val matchingSizes = sizes.filter { size: Size ->
            val ratio = size.width.toFloat() / size.height
            // Relative difference against the sensor ratio; a 1920x1080 size gives 1.778, which is
            // 33% off a 1.333 sensor and is rejected, while 1440x1080 gives exactly 1.333 and
            // passes.
            val diff = kotlin.math.abs(ratio - sensorAspectRatio) / sensorAspectRatio
            diff < 0.05f && size.width <= 1920
        }.sortedByDescending { size: Size -> size.width * size.height }

        // Pick highest resolution that matches sensor aspect ratio
        val bestSize = matchingSizes.firstOrNull()
            ?: sizes.filter { size: Size -> size.width <= 1920 }.maxByOrNull { size: Size -> size.width * size.height }
            ?: Size(1920, 1440)

        Log.d(TAG, "Selected preview size for $actualCameraId: ${bestSize.width}x${bestSize.height}")
        return bestSize
    }

    companion object {
        private const val TAG = "Camera2PreviewCtrl"
    }
}
