package com.gallenex.app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

/*
 * Robolectric's Camera2 shadows open a device and configure sessions, but their sessions never
 * run a request: no capture result, no frame. These shadows run requests on the stand-in camera
 * of [StandInPhoneCameras], as a camera device does: a capture exposes one frame, a repeating
 * request streams frames at 30 fps until it is stopped, the session closes or the device opens
 * another session.
 */

/** Sessions of the stand-in camera. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class ShadowStandInCaptureSession {

    @RealObject
    private lateinit var session: CameraCaptureSession

    /**
     * Streams are keyed by this device id, shared by every session of the device.
     */
    private val cameraId: String get() = session.device.id

    /** This session's streaming request: closing a session stops its own stream, not a newer session's. */
    private var streaming: ScheduledFuture<*>? = null

    @Implementation
    protected fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // still = true, so readers receive image data.
        val result = StandInPhoneCameras.expose(cameraId, request, still = true)
        // Delivered on the given handler, as Camera2 does, never on the scheduler thread.
        callback?.let { cb -> handlerOrCurrent(handler).post { cb.onCaptureCompleted(session, request, result) } }
        // The sequence id is always 0; no caller here uses it.
        return 0
    }

    @Implementation
    protected fun setRepeatingRequest(
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        handler: Handler?
    ): Int {
        val target = handlerOrCurrent(handler)
        // A second repeating request replaces this session's first stream.
        stopRepeating()
        // No initial delay, so the first frame comes at once. A 33 ms gap is about 30 fps.
        val job = scheduler.scheduleWithFixedDelay({
            val result = StandInPhoneCameras.expose(cameraId, request, still = false)
            // still = false: readers get an empty frame, and preview surfaces get a drawing.
            callback?.let { cb -> target.post { cb.onCaptureCompleted(session, request, result) } }
        }, 0, 33, TimeUnit.MILLISECONDS)
        streaming = job
        // Registered under the camera id, so a new session or a device close can stop it.
        synchronized(repeating) { repeating[cameraId] = job }
        return 0
    }

    @Implementation
    protected fun stopRepeating() {
        // Two-argument remove drops the entry only while it is still this job, leaving a newer
        // session's stream registered.
        streaming?.let { job -> synchronized(repeating) { repeating.remove(cameraId, job) }; job.cancel(false) }
    }

    @Implementation
    protected fun close() {
        stopRepeating()
        // Real sessions report onClosed; the callback is read from the private mStateCallback
        // field.
        ReflectionHelpers.getField<CameraCaptureSession.StateCallback>(session, "mStateCallback").onClosed(session)
    }

    /**
     * With no handler, callbacks go to the calling thread's looper, else the main looper.
     */
    private fun handlerOrCurrent(handler: Handler?) = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())

    companion object {
        // One daemon thread: frames of all cameras run one at a time, and the JVM can exit while a
        // stream is live.
        private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInCamera").apply { isDaemon = true } }
        /** The streaming request of each camera device: one session streams at a time. */
        private val repeating = HashMap<String, ScheduledFuture<*>>()

        internal fun stopStreaming(cameraId: String) {
            // cancel(false) lets a frame already running finish.
            synchronized(repeating) { repeating.remove(cameraId)?.cancel(false) }
        }
    }
}

/** A new session replaces the device's previous one, whose streaming stops; so does closing. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class ShadowStandInCameraDevice : ShadowCameraDeviceImpl() {

    @RealObject
    private lateinit var device: android.hardware.camera2.CameraDevice

    @Implementation
    override fun createCaptureSession(config: SessionConfiguration) {
        // Stops the previous session's stream before the new session exists.
        ShadowStandInCaptureSession.stopStreaming(device.id)
        config.outputConfigurations.forEach { output ->
            output.surfaces.forEach { StandInPhoneCameras.setPhysicalId(it, output.physicalCameraId) }
        }
        super.createCaptureSession(config)
    }

    @Implementation
    override fun close() {
        ShadowStandInCaptureSession.stopStreaming(device.id)
        super.close()
    }
}

/** An acquired image takes the next frame the stand-in camera delivered to its reader. */
@Implements(ImageReader::class)
class ShadowStandInImageReader : ShadowImageReader() {

    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    override fun nativeImageSetup(image: Image): Int =
        super.nativeImageSetup(image).also { if (it == 0) StandInPhoneCameras.attach(reader, image) }
}

/** The planes of an image hold its frame's data: the JPEG, or RAW16 rows. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowStandInSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {

    @RealObject
    private lateinit var image: Image

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> = StandInPhoneCameras.planes(image)
}
