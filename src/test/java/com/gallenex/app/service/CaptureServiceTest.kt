package com.gallenex.app.service

import android.app.AlarmManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.gallenex.app.camera.ShadowStandInCameraDevice
import com.gallenex.app.camera.ShadowStandInCaptureSession
import com.gallenex.app.camera.ShadowStandInImageReader
import com.gallenex.app.camera.ShadowStandInSurfaceImage
import com.gallenex.app.camera.StandInPhoneCameras
import com.gallenex.app.data.model.CameraMode
import com.gallenex.app.data.model.TestSuiteMode
import com.gallenex.app.data.repository.CameraRepository
import com.gallenex.app.data.repository.TokenRepository
import com.gallenex.app.receiver.AlarmRestartReceiver
import com.gallenex.app.upload.PhotoMetadata
import com.gallenex.camera.dslr.ShadowStandInUsbDeviceConnection
import com.gallenex.camera.dslr.StandInCameras
import com.gallenex.stubs.uploadworker.UploadWorkerServer
import com.gallenex.stubs.usbcamera.StandInDslrCamera
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess

/**
 * The service's jobs on the stand-ins: a view document and timer template seeded in Firestore, the
 * service started as the platform starts it, and what it wrote read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [
        ShadowStandInUsbDeviceConnection::class, ShadowStandInCaptureSession::class, ShadowStandInCameraDevice::class,
        ShadowStandInImageReader::class, ShadowStandInSurfaceImage::class,
    ]
)
class CaptureServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * The cache is never cleared here, so each test gets a fresh view ID and no earlier document
     * leaks in.
     */
    private val viewId = "view-${System.nanoTime()}"
    private val view = firestore.document("users/u1/projects/p1/views/$viewId")
    private val timerTemplate = firestore.document("timerTemplates/$viewId")
    private var controller: ServiceController<CaptureService>? = null

    @Before
    fun setUp() {
        TokenRepository(app, firestore).saveTokenLocally("123456", viewId, "u1", "p1")
        view.set(mapOf("name" to "Garden", "token" to "123456", "capturing" to false))
    }

    @After
    fun tearDown() {
        // The viewfinder flag is set on the class, not the service instance, so it is reset for
        // the next test.
        CaptureService.setViewfinderActive(false)
        // Destroying the service stops its loops before the next test starts.
        controller?.destroy()
    }

    private fun startService(): CaptureService =
        Robolectric.buildService(CaptureService::class.java).create().startCommand(0, 1).also { controller = it }.get()

    /** The DSLR as the capture camera, so photos come from a stand-in camera on USB. */
    private fun useDslr(attach: Boolean = true) {
        // The mode is local; CameraRepository reads it once the view has camera settings.
        app.getSharedPreferences("camera_mode", Context.MODE_PRIVATE).edit().putString("mode", "dslr").commit()
        view.update("settings", mapOf("camera" to mapOf("internal" to mapOf("jpegQuality" to "good"))))
        if (attach) {
            StandInCameras.attach(app, StandInDslrCamera(StandInDslrCamera.VENDOR_CANON, 0x32D9, "Canon EOS 6D Mark II", 8))
        }
    }

    /**
     * Fails with the given description after the timeout; meanwhile main-looper work keeps
     * running.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // The Robolectric main looper is paused, so queued callbacks only run when it is
            // idled.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Reads the task's result at once, so get() must already have completed.
     */
    private fun field(path: String): Any? = view.get().result.get(path)

    /** Photos waiting in the upload queue, oldest first. */
    private fun queuedPhotos(): List<PhotoMetadata> =
        (File(app.filesDir, "photos_pending").listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { PhotoMetadata.fromFile(it) }
            .sortedBy { it.capturedAtMillis }

    @Test
    fun captureLoop_takesPhotosAtTheInterval_onlyInsideTheScheduleAndWithoutViewfinder() {
        useDslr()
        // Calendar counts Sunday as 1, so DAY_OF_WEEK % 7 gives tomorrow with Monday as 1; on a
        // Sunday (1) it gives 1. Today is therefore never scheduled.
        val tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7
        timerTemplate.set(
            mapOf(
                "enabled" to true,
                "interval" to 3,
                "schedule" to mapOf("enabled" to true, "mode" to "basic", "daysOfWeek" to listOf(tomorrow)),
            )
        )
        // With uploads blocked, photos stay in the pending directory where they are counted.
        view.update(mapOf("capturing" to true, "uploadBlocked" to true))
        val service = startService()

        waitUntil("the camera") { service.dslrCaptureManager.isDslrConnected() }
        // Seven seconds cover two 3 s intervals, and none of them may produce a photo today.
        Thread.sleep(7_000)
        assertEquals(0, queuedPhotos().size)

        // A disabled schedule allows capturing at any time.
        timerTemplate.update("schedule.enabled", false)
        waitUntil("two photos", 30_000) { queuedPhotos().size >= 2 }
        val (first, second) = queuedPhotos()
        // The interval is 3 s; requiring only 2 s leaves slack for timing jitter.
        assertTrue(second.capturedAtMillis - first.capturedAtMillis >= 2_000)
        assertEquals(viewId, first.viewId)

        CaptureService.setViewfinderActive(true)
        // The first wait lets a capture already under way finish; after that, seven more seconds
        // must add no photo.
        Thread.sleep(6_000)
        val whileOpen = queuedPhotos().size
        Thread.sleep(7_000)
        assertEquals(whileOpen, queuedPhotos().size)
    }

    @Test
    fun cameraSettingsOfTheView_areUsedFromTheFirstCaptureAndAfterAChange() {
        StandInPhoneCameras.install(app)
        // Set before the service starts, so the very first photo must already use "medium".
        view.update("settings", mapOf("camera" to mapOf("internal" to mapOf("jpegQuality" to "medium"))))
        timerTemplate.set(mapOf("enabled" to true, "interval" to 2))
        view.update(mapOf("capturing" to true, "uploadBlocked" to true))
        startService()
        waitUntil("a first photo") { queuedPhotos().isNotEmpty() }
        assertEquals("medium", queuedPhotos().first().cameraSettings.jpegQuality)

        // Changed while the service runs; later photos must pick up "max".
        view.update("settings", mapOf("camera" to mapOf("internal" to mapOf("jpegQuality" to "max"))))

        waitUntil("a photo with the new settings") { queuedPhotos().any { it.cameraSettings.jpegQuality == "max" } }
    }

    @Test
    fun remoteTestShot_completesWithUrlAndMetadata() {
        useDslr()
        val service = startService()
        waitUntil("the camera") { service.dslrCaptureManager.isDslrConnected() }

        view.update("commands", mapOf("testShot" to mapOf("status" to "pending", "requestedAt" to Timestamp.now())))

        waitUntil("the test shot", 60_000) { field("commands.testShot.status") != "pending" }
        assertEquals("completed", field("commands.testShot.status"))
        assertNotNull(field("commands.testShot.url"))
        assertEquals("Canon EOS 6D Mark II", field("commands.testShot.metadata.camera"))
        // Read from the JPEG's EXIF: the stand-in's ISO 100 at 1/125 s
        assertEquals(100, (field("commands.testShot.metadata.iso") as Number).toInt())
        assertEquals("1/125s", field("commands.testShot.metadata.shutterSpeed"))
    }

    @Test
    fun remoteTestShot_withoutCamera_endsInError() {
        // The mode is DSLR but no camera is attached, so the capture has to fail.
        useDslr(attach = false)
        view.update("commands", mapOf("testShot" to mapOf("status" to "pending", "requestedAt" to Timestamp.now())))
        startService()

        waitUntil("the test shot") { field("commands.testShot.status") != "pending" }
        assertEquals("error", field("commands.testShot.status"))
        assertEquals("CAPTURE_FAILED", field("commands.testShot.errorCode"))
    }

    @Test
    fun remoteTestSuite_writesAResultAndPhotoPerMode() {
        StandInPhoneCameras.install(app)
        startService()
        // Once the heartbeat is written the service is observing the view, so the command reaches
        // a running service.
        waitUntil("the heartbeat") { field("androidStatus.device") != null }

        view.update("commands", mapOf("testSuite" to mapOf("status" to "pending", "requestedAt" to Timestamp.now())))

        waitUntil("the test suite", 120_000) { field("commands.testSuite.status").let { it == "completed" || it == "error" } }
        assertEquals("completed", field("commands.testSuite.status"))
        @Suppress("UNCHECKED_CAST")
        val results = field("commands.testSuite.results") as List<Map<String, Any?>>
        // One result per mode, in the order of TestSuiteMode.ALL.
        assertEquals(TestSuiteMode.ALL.map { it.id }, results.map { it["mode"] })
        assertTrue(results.all { it["status"] == "completed" && it["url"] != null && (it["iso"] as Number).toInt() > 0 })
    }

    @Test
    fun bandwidthTest_writesItsResult() {
        val worker = UploadWorkerServer.start()
        // The property is process-wide and is cleared in finally, even when an assertion fails.
        System.setProperty(UploadWorkerServer.BASE_URL_PROPERTY, worker.baseUrl())
        try {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
            useDslr()
            // The timer is off; its 600 s interval must come back as currentIntervalSeconds.
            timerTemplate.set(mapOf("enabled" to false, "interval" to 600))
            val service = startService()
            waitUntil("the camera") { service.dslrCaptureManager.isDslrConnected() }

            view.update("commands", mapOf("bandwidthTest" to mapOf("requestedAt" to Timestamp.now())))

            waitUntil("the bandwidth result", 60_000) { field("androidStatus.bandwidthTest") != null }
            assertNull(field("androidStatus.bandwidthTest.error"))
            assertTrue((field("androidStatus.bandwidthTest.fileSizeBytes") as Number).toLong() > 0)
            assertEquals(600, (field("androidStatus.bandwidthTest.currentIntervalSeconds") as Number).toInt())
            assertTrue((field("androidStatus.bandwidthTest.recommendedIntervalSeconds") as Number).toInt() >= 1)
        } finally {
            worker.stop()
            System.clearProperty(UploadWorkerServer.BASE_URL_PROPERTY)
        }
    }

    @Test
    fun restartCommand_goesProcessingThenCompleted_andRestartsTheProcess() {
        val statuses = mutableListOf<Any?>()
        // Records every status the view passes through, so the order of processing and completed
        // can be checked.
        view.addSnapshotListener { snapshot, _ -> statuses += snapshot?.get("commands.restart.status") }
        view.update("commands", mapOf("restart" to mapOf("status" to "pending", "requestedAt" to Timestamp.now())))
        startService()

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The alarm is set just after the status is written.
        waitUntil("the restart") { field("commands.restart.status") == "completed" && alarms.scheduledAlarms.isNotEmpty() }
        // indexOf gives -1 for a missing status, so this also requires both statuses to be
        // present, processing first.
        assertTrue(statuses.indexOf("processing") in 0 until statuses.indexOf("completed"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmRestartReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        waitUntil("the process kill") {
            // Advances the main-looper clock by 200 ms on each poll, so a delayed kill gets to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            ShadowProcess.wasKilled(android.os.Process.myPid())
        }
    }

    @Test
    fun tokenChangedOnTheView_unpairsTheDevice() {
        val service = startService()
        waitUntil("the heartbeat") { field("androidStatus.device") != null }

        // The view now holds a token other than the one saved locally.
        view.update("token", "654321")

        waitUntil("the unpairing") { shadowOf(service).isStoppedBySelf }
        // The local pairing is gone after unpairing.
        assertNull(TokenRepository(app, firestore).getSavedToken())
    }

    @Test
    fun uploadBlockAndQuota_pauseTheQueue() {
        val service = startService()
        view.update("uploadBlocked", true)
        waitUntil("the upload block") { service.uploadQueueManager.isBlocked() }

        // storageUsed equal to storageLimit counts as over the quota, even with the upload block
        // lifted.
        view.update(mapOf("uploadBlocked" to false, "storageUsed" to 5000L, "storageLimit" to 5000L))

        waitUntil("the quota block") { service.uploadQueueManager.isQuotaExceeded() }
        // The queue is paused by the quota alone.
        assertTrue(!service.uploadQueueManager.isBlocked() && service.uploadQueueManager.getStats().isPaused)
    }

    @Test
    fun heartbeat_writesAndroidStatusWithDeviceAndCapturing() {
        startService()

        waitUntil("the heartbeat") { field("androidStatus.device") != null }
        assertNotNull(field("androidStatus.lastSeen"))
        assertEquals(778, (field("androidStatus.device.appVersionCode") as Number).toInt())
        assertEquals(false, field("androidStatus.capturing.enabled"))
        // setUp wrote capturing as false, which gives the reason "capturing_off".
        assertEquals("capturing_off", field("androidStatus.capturing.reason"))
        // No DSLR is attached in this test.
        assertEquals(false, field("androidStatus.device.dslr.connected"))
    }

    @Test
    fun lensChosenOnAViewWithFlatCameraSettings_keepsItsOtherSettings() = runBlocking {
        // Camera settings are stored flat, without an "internal" map.
        view.update("settings", mapOf("camera" to mapOf("lens" to "normal", "rawEnabled" to true, "hdrMode" to "strong")))
        val repository = CameraRepository(app, firestore, TokenRepository(app, firestore))

        repository.updateCameraLens("wide").getOrThrow()

        val settings = repository.getCameraSettings()
        assertEquals("wide", settings.lens)
        assertTrue(settings.rawEnabled)
        assertEquals("strong", settings.hdrMode)
    }

    @Test
    fun zoomRatioOfTheWideLens_allowsForItsSmallerSensor() {
        StandInPhoneCameras.install(app)
        val repository = CameraRepository(app, firestore, TokenRepository(app, firestore))
        repository.detectCameraCapabilities()

        // 2.2 mm on a 7.0 mm sensor diagonal against 5.4 mm on 9.5 mm: 13.6 mm against 24.6 mm
        // in 35mm terms.
        assertEquals(0.553f, repository.getZoomRatioForLens("wide")!!, 0.001f)
    }

    @Test
    fun cameraModeSetWhileNoConfigObserverRuns_isTheModeReadBack() = runBlocking {
        view.update("settings", mapOf("camera" to mapOf("internal" to mapOf("jpegQuality" to "good"))))
        val repository = CameraRepository(app, firestore, TokenRepository(app, firestore))
        // first() takes one config and stops collecting, so no observer is running while the mode
        // is set.
        repository.observeCameraConfig().first()

        repository.setCameraMode(CameraMode.DSLR)

        assertEquals(CameraMode.DSLR, repository.getCameraMode())
    }

    @Test
    fun repeatedTestShotCommand_withTheSameRequestTime_isHandledOnce() {
        useDslr(attach = false)
        val requestedAt = Timestamp.now()
        view.update("commands", mapOf("testShot" to mapOf("status" to "pending", "requestedAt" to requestedAt)))
        startService()
        waitUntil("the first command") { field("commands.testShot.status") == "error" }

        // Only the status is reset; the unchanged requestedAt marks the command as already
        // handled.
        view.update("commands.testShot.status", "pending")
        Thread.sleep(2_000)
        assertEquals("pending", field("commands.testShot.status"))

        // A requestedAt 60 s later counts as a new command and is handled again.
        view.update("commands.testShot", mapOf("status" to "pending", "requestedAt" to Timestamp(requestedAt.seconds + 60, 0)))
        waitUntil("the new command") { field("commands.testShot.status") == "error" }
    }
}
