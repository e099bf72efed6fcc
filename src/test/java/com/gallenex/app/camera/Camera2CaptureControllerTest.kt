package com.gallenex.app.camera

import android.hardware.camera2.CameraManager
import android.os.Handler
import androidx.exifinterface.media.ExifInterface
import com.gallenex.app.camera.Camera2CaptureController.CaptureConfig
import com.gallenex.app.data.model.TestSuiteMode
import com.gallenex.app.util.ExifUtils
import com.gallenex.stubs.camera.StandInPhoneCamera
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The phone capture pipeline on the stand-in camera: AE metering, the exposure the calculator
 * derives, and the single, HDR, shadow-fusion and test-suite captures with their merges.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        ShadowStandInCaptureSession::class, ShadowStandInCameraDevice::class,
        ShadowStandInImageReader::class, ShadowStandInSurfaceImage::class
    ]
)
class Camera2CaptureControllerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every test asserts the only file left here is its photo, so no other code may write to this
     * directory.
     */
    private val dir = File(app.cacheDir, "captures").apply { mkdirs() }
    private lateinit var camera: StandInPhoneCamera
    private lateinit var controller: Camera2CaptureController
    private lateinit var caps: CameraCapabilities

    @Before
    fun open() {
        camera = StandInPhoneCameras.install(app)
        controller = Camera2CaptureController(app)
        // A null from initialize fails here rather than in each test.
        caps = runBlocking { controller.initialize() }!!
    }

    @After
    fun close() = controller.release()

    /**
     * Feeds the calculator the same low-noise settings the controller reads from the config.
     */
    private fun lowNoise(config: CaptureConfig) =
        ExposureCalculator.LowNoiseConfig(config.lnmEnabled, config.lnmThreshold, config.maxShutterSeconds)

    /** The long side of a JPEG as its header gives it. */
    private fun longSide(file: File) = ExifInterface(file.absolutePath).let {
        maxOf(it.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0), it.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0))
    }

    @Test
    fun photo_isExposedAsTheCalculatorSays_andCarriesItsExif() {
        // Dusk: auto exposure raises ISO, low-noise mode trades it back for a longer shutter.
        camera.sceneLuminance = 5.0
        val config = CaptureConfig()
        val out = runBlocking { controller.measureAndCapture(config, dir) }!!

        // 0f is no exposure compensation, matching the default config.
        val expected = ExposureCalculator.calculateManualExposure(out.measuredExposure, 0f, caps, lowNoise(config))
        assertEquals(expected, out.manualExposure)
        assertTrue(expected.lowNoiseModeApplied)
        // Named IMG_ + eight date digits + six time digits.
        assertTrue(out.jpegFile.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        // Only the JPEG remains: no RAW or intermediate frame is left in the directory.
        assertEquals(listOf(out.jpegFile), dir.listFiles()!!.toList())
        assertEquals(expected.iso, ExifUtils.extract(out.jpegFile)!!.iso)
        // ExifInterface keeps exposure times to 1/10000 s.
        val exposure = ExifInterface(out.jpegFile.absolutePath).getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0)
        // The 1e-4 tolerance matches that precision.
        assertEquals(expected.exposureTimeSeconds, exposure, 1e-4)
    }

    @Test
    fun metering_followsTheSceneAgainAfterAPhoto() {
        runBlocking { controller.measureAndCapture(CaptureConfig(), dir) }!!
        // Dusk falls after the photo: the next reading is the new scene's, not the last one kept.
        camera.sceneLuminance = 5.0
        val measured = runBlocking { controller.measureAE() }!!

        // The controller meters the normal lens with zero compensation.
        assertEquals(camera.autoExposure(camera.normal, 0).iso, measured.iso)
    }

    @Test
    fun disconnect_afterInitialization_closesTheCameraWithoutACrash() {
        shadowOf(app.getSystemService(CameraManager::class.java)).triggerDisconnect()
        // Runs the disconnect on the controller's camera thread; what that thread throws comes back here.
        val cameraThread = ReflectionHelpers.getField<Handler>(controller, "handler").looper
        shadowOf(cameraThread).idle()

        // After the disconnect no camera is open, so metering returns null instead of throwing.
        assertNull(runBlocking { controller.measureAE() })
    }

    @Test
    fun hdr_mergesTheBracketIntoOnePhoto() {
        val config = CaptureConfig(hdrMode = "strong")
        val out = runBlocking { controller.measureAndCapture(config, dir) }!!

        // The bracket is under, center, over; the center is the exposure the controller reports.
        val bracket = ExposureCalculator.calculateBracketedExposures(out.measuredExposure, caps, "strong", 0f, lowNoise(config))
        assertEquals(3, bracket.size)
        assertEquals(bracket[1], out.manualExposure)
        // Frames are gone; the merge is written at half size (the device has under 4 GB of RAM).
        assertEquals(listOf(out.jpegFile), dir.listFiles()!!.toList())
        // Half the normal lens's sensor width.
        assertEquals(camera.normal.pixelWidth / 2, longSide(out.jpegFile))
    }

    @Test
    fun shadowFusion_mergesCenterAndOverIntoAnSfPhoto() {
        // Darker than dusk, so shadow fusion has shadows to lift.
        camera.sceneLuminance = 0.5
        val out = runBlocking { controller.measureAndCapture(CaptureConfig(lnrMode = "fusion"), dir) }!!

        assertTrue(out.jpegFile.name.endsWith("_sf.jpg"))
        assertEquals(listOf(out.jpegFile), dir.listFiles()!!.toList())
        assertEquals(camera.normal.pixelWidth / 2, longSide(out.jpegFile))
    }

    @Test
    fun testSuite_everyModeProducesAPhoto() {
        for (mode in TestSuiteMode.ALL) {
            // Meters again for every mode, since each capture may leave the camera in a different
            // state.
            val measured = runBlocking { controller.measureAE() }
            assertNotNull(mode.id, measured)
            val config = CaptureConfig(hdrMode = mode.hdrMode, lnrMode = mode.lnrMode)
            val out = runBlocking { controller.captureWithMeasuredExposure(measured!!, config, dir) }
            assertNotNull(mode.id, out)
            assertTrue(mode.id, out!!.jpegFile.length() > 0)
            // Only fusion modes end in _sf.jpg.
            assertEquals(mode.id, mode.lnrMode == "fusion", out.jpegFile.name.endsWith("_sf.jpg"))
            // Deleted so the next mode's file is not mistaken for this one.
            out.jpegFile.delete()
        }
    }
}
