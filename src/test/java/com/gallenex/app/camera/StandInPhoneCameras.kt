package com.gallenex.app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
import android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA
import android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
import android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import android.view.Surface
import com.gallenex.stubs.camera.StandInPhoneCamera
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * Plugs a [StandInPhoneCamera] into Robolectric's CameraManager: the logical rear camera and its
 * two physical lenses with the characteristics Camera2 reports, and the frames and capture
 * results its sessions deliver (see [ShadowStandInCaptureSession]). A test calls [install] and
 * registers the shadows with
 * `@Config(shadows = [ShadowStandInCaptureSession::class, ShadowStandInCameraDevice::class,
 * ShadowStandInImageReader::class, ShadowStandInSurfaceImage::class])`
 * (or the `shadows` key of robolectric.properties).
 */
object StandInPhoneCameras {

    /** PREVIEW frames are drawn at this size and scaled onto the target surface. */
    private const val PREVIEW_WIDTH = 320
    /**
     * 320 x 240 preview frames keep each streamed frame cheap to render.
     */
    private const val PREVIEW_HEIGHT = 240

    /**
     * Set by install; reading it before install throws.
     */
    lateinit var camera: StandInPhoneCamera
        private set

    /** Physical lens each output surface streams from, as its session's OutputConfiguration set. */
    private val physicalIds = WeakHashMap<Surface, String>()
    /** Frame data waiting for its reader to acquire it, then held by the acquired image. */
    private val pending = WeakHashMap<ImageReader, ArrayDeque<ByteArray>>()
    /**
     * Weak keys: a reader or image the app drops takes its queued data with it.
     */
    private val acquired = WeakHashMap<Image, ByteArray>()

    fun install(context: Context, standIn: StandInPhoneCamera = StandInPhoneCamera()): StandInPhoneCamera {
        camera = standIn
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        val ids = standIn.lenses().joinToString("") { it.id + "\u0000" }
        // The logical camera reports the normal lens's characteristics.
        manager.addCamera(StandInPhoneCamera.LOGICAL_ID, characteristics(standIn.normal, ids))
        standIn.lenses().forEach { manager.addCamera(it.id, characteristics(it, null)) }
        return standIn
    }

    private fun characteristics(lens: StandInPhoneCamera.Lens, physicalIds: String?): CameraCharacteristics {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(chars)
        // RAW only on lenses that shoot it; LOGICAL_MULTI_CAMERA only where physical ids are
        // given.
        val caps = listOfNotNull(
            REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
            REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
            REQUEST_AVAILABLE_CAPABILITIES_RAW.takeIf { lens.raw },
            REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA.takeIf { physicalIds != null }
        )
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, caps.toIntArray())
        physicalIds?.let { shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, it.toByteArray()) }
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(lens.focalLength))
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, floatArrayOf(lens.aperture))
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(lens.sensorWidth, lens.sensorHeight))
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(lens.pixelWidth, lens.pixelHeight))
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, lens.pixelWidth, lens.pixelHeight))
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(
            CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE,
            Range(StandInPhoneCamera.MIN_ISO, StandInPhoneCamera.MAX_ISO)
        )
        shadow.set(
            CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
            Range(StandInPhoneCamera.MIN_EXPOSURE_NS, StandInPhoneCamera.MAX_EXPOSURE_NS)
        )
        shadow.set(
            CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE,
            Range(StandInPhoneCamera.AE_COMPENSATION_MIN, StandInPhoneCamera.AE_COMPENSATION_MAX)
        )
        // Compensation is set in steps of 1/3 EV, so a value of 3 is +1 EV.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        // The wide lens is fixed-focus; the normal lens focuses down to 10 cm.
        val focuses = lens.raw
        // A minimum focus distance of 0 is how Camera2 marks a fixed-focus lens.
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, if (focuses) 10f else 0f)
        shadow.set(
            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            if (focuses) intArrayOf(
                CameraMetadata.CONTROL_AF_MODE_OFF,
                CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            ) else intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF)
        )
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams(lens))
        return chars
    }

    /** Output sizes per format: the full sensor and VGA. */
    private fun streams(lens: StandInPhoneCamera.Lens): StreamConfigurationMap {
        val sizes = listOf(Size(lens.pixelWidth, lens.pixelHeight), Size(640, 480))
        // Camera2 lists internal (HAL) formats: BLOB carries JPEG, PRIVATE carries SurfaceTexture.
        val formats = listOf(0x21 /* BLOB */, ImageFormat.YUV_420_888, ImageFormat.PRIVATE)
        val configs = formats.flatMap { f -> sizes.map { StreamConfiguration(f, it.width, it.height, false) } } +
            listOfNotNull(StreamConfiguration(ImageFormat.RAW_SENSOR, lens.pixelWidth, lens.pixelHeight, false).takeIf { lens.raw })
        val none = arrayOf<StreamConfigurationDuration>()
        // Empty duration tables: no minimum frame or stall durations are reported.
        return StreamConfigurationMap(
            configs.toTypedArray(), none, none, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, false
        )
    }

    // ─── Sessions ───

    internal fun setPhysicalId(surface: Surface, physicalId: String?) {
        // A null id removes the surface, so it falls back to the opened camera.
        synchronized(physicalIds) { if (physicalId != null) physicalIds[surface] = physicalId else physicalIds.remove(surface) }
    }

    /**
     * The lens a request's output streams from: its physical camera, else the opened camera; the
     * logical camera streams from the longest lens its zoom ratio (relative to the normal lens)
     * still covers.
     */
    internal fun lensFor(cameraId: String, request: CaptureRequest): StandInPhoneCamera.Lens {
        // The first target with a recorded physical id decides the lens.
        val physical = synchronized(physicalIds) { request.targets.firstNotNullOfOrNull { physicalIds[it] } }
        // The id names a lens when it is a physical camera. Only when it names none is the zoom
        // ratio used.
        camera.lens(physical ?: cameraId)?.let { return it }
        // No zoom ratio in the request means 1x.
        val zoom = request.get(CaptureRequest.CONTROL_ZOOM_RATIO) ?: 1f
        // Takes the last matching lens in lenses() order; the wide lens covers any ratio below all
        // of them. The 1.001 factor keeps an exact ratio, such as 1x on the normal lens, from
        // missing it through float rounding.
        return camera.lenses().lastOrNull { it.focalLength <= zoom * camera.normal.focalLength * 1.001f } ?: camera.wide
    }

    /**
     * Runs one request: exposes by its settings (manual ISO and exposure time with AE off, else
     * auto exposure with its compensation), hands a frame to each target and returns the result.
     */
    internal fun expose(cameraId: String, request: CaptureRequest, still: Boolean): TotalCaptureResult {
        val lens = lensFor(cameraId, request)
        // Manual when either AE or the whole control mode is off.
        val manual = request.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_OFF ||
            request.get(CaptureRequest.CONTROL_MODE) == CaptureRequest.CONTROL_MODE_OFF
        // Always computed: it fills any manual value the request leaves unset.
        val auto = camera.autoExposure(lens, request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) ?: 0)
        val exposure = if (manual) {
            camera.manual(
                request.get(CaptureRequest.SENSOR_SENSITIVITY) ?: auto.iso,
                request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) ?: auto.exposureTimeNs
            )
        } else auto
        val awb = request.get(CaptureRequest.CONTROL_AWB_MODE) ?: CaptureRequest.CONTROL_AWB_MODE_AUTO
        for (surface in request.targets) {
            val reader = readerOf(surface)
            if (reader == null) {
                drawPreview(surface, lens, exposure)
                continue
            }
            val data = when {
                // Streaming frames carry no image data.
                !still -> null
                reader.imageFormat == ImageFormat.JPEG -> camera.jpeg(
                    lens, exposure, reader.width, reader.height,
                    request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0,
                    request.get(CaptureRequest.JPEG_QUALITY)?.toInt() ?: 95,
                    awb == CaptureRequest.CONTROL_AWB_MODE_AUTO
                )
                reader.imageFormat == ImageFormat.RAW_SENSOR -> camera.raw16(lens, exposure, reader.width, reader.height)
                else -> null
            }
            // An empty array is queued when there is no data, so each acquired image pairs with
            // its own frame, in order.
            synchronized(pending) { pending.getOrPut(reader) { ArrayDeque() }.addLast(data ?: ByteArray(0)) }
            // Posting a frame makes the reader's image available.
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
        val gains = camera.awbGains
        // Request gains and transform are echoed back when set. The default transform is the
        // identity matrix: nine numerator/denominator pairs, with 1/1 on the diagonal.
        return TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, System.nanoTime())
            .set(CaptureResult.SENSOR_SENSITIVITY, exposure.iso)
            .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure.exposureTimeNs)
            .set(CaptureResult.LENS_APERTURE, lens.aperture)
            .set(CaptureResult.LENS_FOCAL_LENGTH, lens.focalLength)
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AWB_MODE, awb)
            .set(
                CaptureResult.COLOR_CORRECTION_GAINS,
                request.get(CaptureRequest.COLOR_CORRECTION_GAINS) ?: RggbChannelVector(gains[0], gains[1], gains[2], gains[3])
            )
            .set(
                CaptureResult.COLOR_CORRECTION_TRANSFORM,
                request.get(CaptureRequest.COLOR_CORRECTION_TRANSFORM)
                    ?: ColorSpaceTransform(intArrayOf(1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1))
            )
            .build()
    }

    /** The ImageReader behind a surface, when the surface is a reader's (see ShadowImageReader). */
    private fun readerOf(surface: Surface): ImageReader? =
        if (surface.javaClass.name.endsWith("ShadowImageReader\$FakeSurface")) {
            // "this$0" is the enclosing ShadowImageReader, which holds its ImageReader.
            ReflectionHelpers.getField<ImageReader>(ReflectionHelpers.getField<Any>(surface, "this$0"), "imageReader")
        } else null

    private fun drawPreview(surface: Surface, lens: StandInPhoneCamera.Lens, exposure: StandInPhoneCamera.Exposure) {
        val pixels = camera.render(lens, exposure, PREVIEW_WIDTH, PREVIEW_HEIGHT)
        // Sets alpha to 0xFF so the preview is opaque.
        for (i in pixels.indices) pixels[i] = pixels[i] or (0xFF shl 24)
        val bitmap = Bitmap.createBitmap(pixels, PREVIEW_WIDTH, PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = surface.lockCanvas(null)
        // At least 1 x 1, so a surface that reports zero size still gets a valid rect.
        canvas.drawBitmap(bitmap, null, Rect(0, 0, canvas.width.coerceAtLeast(1), canvas.height.coerceAtLeast(1)), null)
        surface.unlockCanvasAndPost(canvas)
    }

    // ─── Images ───

    /** The reader acquired its next frame: the image holds that frame's data from now on. */
    internal fun attach(reader: ImageReader, image: Image) {
        // With nothing queued the image gets no data, and planes() returns no planes.
        val data = synchronized(pending) { pending[reader]?.removeFirstOrNull() } ?: return
        synchronized(acquired) { acquired[image] = data }
    }

    internal fun planes(image: Image): Array<Image.Plane> {
        val data = synchronized(acquired) { acquired[image] } ?: return arrayOf()
        // RAW16 is 2 bytes per pixel, so a 4000-pixel-wide row spans 8000 bytes. JPEG planes
        // report 0 strides.
        val rowStride = if (image.format == ImageFormat.RAW_SENSOR) image.width * 2 else 0
        val pixelStride = if (image.format == ImageFormat.RAW_SENSOR) 2 else 0
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = pixelStride
            // The buffer shares the stored frame and is read-only, so readers cannot change it.
            override fun getBuffer(): java.nio.ByteBuffer = java.nio.ByteBuffer.wrap(data).asReadOnlyBuffer()
        })
    }
}
