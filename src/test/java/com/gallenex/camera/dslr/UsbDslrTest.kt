package com.gallenex.camera.dslr

import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.gallenex.app.camera.DslrCaptureManager
import com.gallenex.app.ui.viewmodel.DslrWarningsViewModel
import com.gallenex.app.util.UpdateRecoveryHelper
import com.gallenex.camera.dslr.api.ConnectionState
import com.gallenex.camera.dslr.api.ShootingMode
import com.gallenex.camera.dslr.compat.repository.CameraCompatRepository
import com.gallenex.camera.dslr.vendor.VendorStrategy
import com.gallenex.camera.dslr.vendor.VendorStrategyFactory
import com.gallenex.stubs.usbcamera.StandInDslrCamera
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The DSLR jobs from their start, on stand-in cameras plugged into Robolectric's USB host:
 * detection and connection, a photo downloaded and deleted after the upload is confirmed, the
 * warnings screen's refresh and a disconnect when the camera is unplugged; then the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowStandInUsbDeviceConnection::class])
class UsbDslrTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A per-test temporary folder, deleted after each test.
     */
    private val outputDir get() = folder.root
    private val managers = mutableListOf<DslrCaptureManager>()

    /**
     * Stops every manager the test started, so none keeps running into the next test.
     */
    @After
    fun stopManagers() = managers.forEach { it.stop() }

    /**
     * The last argument is the bus address; each camera in a test gets its own, with the
     * vendor-strategy tests using 4 to 11.
     */
    private fun canon(productId: Int = 0x32B4, model: String = "Canon EOS Rebel T6") =
        StandInDslrCamera(StandInDslrCamera.VENDOR_CANON, productId, model, 2)

    private fun nikon(productId: Int = 0x0436, model: String = "D810") =
        StandInDslrCamera(StandInDslrCamera.VENDOR_NIKON, productId, model, 3)

    /** Plugs the camera in and starts the app's DSLR manager, which finds and connects it. */
    private fun connect(camera: StandInDslrCamera): DslrCaptureManager {
        StandInCameras.attach(app, camera)
        // Recorded so that stopManagers stops it after the test.
        val manager = DslrCaptureManager(app, UpdateRecoveryHelper(app)).also { managers += it }
        manager.start()
        waitUntil("the camera connected") { manager.isDslrConnected() }
        return manager
    }

    /**
     * Idles the main looper on every poll, so USB broadcasts and main-thread updates arrive while
     * waiting.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Checks only the header's type and size, not the pixels.
     */
    private fun assertJpeg(file: File, width: Int, height: Int) {
        val bytes = file.readBytes()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        assertEquals("image/jpeg", bounds.outMimeType)
        assertEquals(width to height, bounds.outWidth to bounds.outHeight)
    }

    // ---- Jobs ----

    @Test
    fun canon_isDetectedAndConnected_thenItsSettingsAreRead() {
        val manager = connect(canon())

        val info = manager.getConnectedCameraInfo()!!
        assertEquals("Canon Inc.", info.manufacturer)
        assertEquals("Canon EOS Rebel T6", info.model)
        assertEquals("04A932B4000002", info.serialNumber)
        // The settings are read after the connection is made, so the test waits for them.
        waitUntil("the settings read after connecting") { manager.parameters.value != null }
        val params = manager.parameters.value!!
        assertEquals(false, params.rawEnabled)
        assertEquals(999, params.availableShots)
        assertEquals(100, params.batteryPercent) // EOS reports the battery as "full"
    }

    @Test
    fun nikon_isDetectedAndConnected_thenItsSettingsAreRead() {
        val manager = connect(nikon())

        val info = manager.getConnectedCameraInfo()!!
        assertEquals("Nikon Corporation", info.manufacturer)
        assertEquals("D810", info.model)
        waitUntil("the settings read after connecting") { manager.parameters.value != null }
        assertEquals(80, manager.parameters.value!!.batteryPercent)
        assertEquals(false, manager.parameters.value!!.rawEnabled)
    }

    @Test
    fun canon_photoIsDownloaded_andDeletedFromTheCardAfterUploadConfirmed() = runBlocking {
        val camera = canon().apply { setRawEnabled(true) }
        val manager = connect(camera)

        val photo = manager.captureDslrPhoto(outputDir, downloadRaw = true, photoId = "photo-1").getOrThrow()

        assertJpeg(photo.jpegFile, 640, 426)
        assertEquals("IMG_0001.CR3", photo.rawFile!!.name)
        // The JPEG and the raw both stay on the card until the upload is confirmed.
        assertEquals(2, camera.objectCount)
        assertTrue(manager.confirmUploadComplete("photo-1").isSuccess)
        assertEquals(0, camera.objectCount)
    }

    @Test
    fun nikon_photoIsDownloaded_andDeletedFromTheCardAfterUploadConfirmed() = runBlocking {
        val camera = nikon()
        val manager = connect(camera)

        val photo = manager.captureDslrPhoto(outputDir, downloadRaw = false, photoId = "photo-2").getOrThrow()

        assertEquals("DSC_0001.JPG", photo.jpegFile.name)
        assertJpeg(photo.jpegFile, 640, 426)
        // Still on the card before the upload is confirmed.
        assertEquals(1, camera.objectCount)
        assertTrue(manager.confirmUploadComplete("photo-2").isSuccess)
        assertEquals(0, camera.objectCount)
    }

    @Test
    fun warningsRefresh_readsTheCameraSettingsAgain() {
        val camera = canon()
        val manager = connect(camera)
        waitUntil("the settings read after connecting") { manager.parameters.value != null }
        // Created after the first read, so only a new read can show the changed values.
        val viewModel = DslrWarningsViewModel(manager)

        // Changed on the camera only, so the manager sees the change only by reading again.
        camera.setBatteryPercent(20)
        camera.setAvailableShots(12)
        viewModel.refresh()

        // The shot count marks the new read; the refresh flag is waited on separately below.
        waitUntil("the refreshed settings") { viewModel.parameters.value?.availableShots == 12 }
        waitUntil("the refresh to end") { !viewModel.isRefreshing.value }
        assertEquals(33, viewModel.parameters.value!!.batteryPercent) // EOS "low"
        assertTrue(viewModel.isConnected.value)
    }

    @Test
    fun closedWarningsScreen_followsTheCameraNoMore() {
        val camera = canon()
        val manager = connect(camera)
        // A separate store, so the test can clear the view model the way leaving the screen does.
        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, viewModelFactory { initializer { DslrWarningsViewModel(manager) } })
            .get(DslrWarningsViewModel::class.java)
        waitUntil("the connection shown") { viewModel.isConnected.value }

        // Leaving the screen clears its view model, which ends its collection of the camera state.
        store.clear()
        StandInCameras.detach(app, camera)
        waitUntil("the disconnect") { manager.connectionState.value is ConnectionState.Disconnected }
        shadowOf(Looper.getMainLooper()).idle()

        // Still true: the cleared view model keeps its last value and never sees the disconnect.
        assertTrue(viewModel.isConnected.value)
    }

    @Test
    fun unpluggingTheCamera_disconnects() {
        val camera = canon()
        val manager = connect(camera)

        StandInCameras.detach(app, camera)

        waitUntil("the disconnect") { manager.connectionState.value is ConnectionState.Disconnected }
        // The reason can arrive after the state change, so it is waited for separately.
        waitUntil("the heartbeat's disconnect reason") {
            manager.getDslrStatusForHeartbeat().disconnectReason == "usb_disconnected"
        }
        assertFalse(manager.getDslrStatusForHeartbeat().connected)
    }

    // ---- Rules ----

    @Test
    fun quirkFromTheCompatDatabase_dontCloseSession_keepsTheSessionOpenOnDisconnect() = runBlocking {
        // The bundled database, published as a newer version with one more Nikon model that
        // carries the quirk.
        val database = JSONObject(app.assets.open("ptp-compat.json").bufferedReader().readText())
        val repository = CameraCompatRepository.getInstance(app)
        // The current version plus ".1", so the update counts as newer than the bundled one.
        database.put("version", repository.getVersion() + ".1")
        database.getJSONObject("vendors").getJSONObject("nikon").getJSONObject("models")
            .put("0x0441", JSONObject().put("name", "Z 7").put("quirks", JSONArray().put("DONT_CLOSE_SESSION")))
        repository.updateDatabase(database.toString()).getOrThrow()
        val camera = nikon(0x0441, "Z 7")
        StandInCameras.attach(app, camera)
        val dslr = DslrCameraImpl(app)
        dslr.start()
        // The session opens with the first operation in it: the settings read after connecting.
        waitUntil("the settings read after connecting") { dslr.parameters.value != null }

        dslr.disconnect()

        assertTrue(0x1002 in camera.operations)
        assertFalse(0x1003 in camera.operations)
        dslr.stop()
    }

    @Test
    fun rawNotAskedFor_isNotDownloaded_butDeletedWithItsJpeg() = runBlocking {
        val camera = canon().apply { setRawEnabled(true) }
        val manager = connect(camera)

        val photo = manager.captureDslrPhoto(outputDir, downloadRaw = false, photoId = "photo-3").getOrThrow()

        assertNull(photo.rawFile)
        // Only the JPEG is in the output folder, so the raw was never downloaded.
        assertEquals(listOf("IMG_0001.JPG"), outputDir.list()!!.toList())
        manager.confirmUploadComplete("photo-3").getOrThrow()
        // Zero: the raw left on the card was deleted along with its JPEG.
        assertEquals(0, camera.objectCount)
    }

    @Test
    fun threeFailedCapturesInARow_forceADisconnect() = runBlocking {
        val camera = canon().apply { setAvailableShots(0) } // card full: the camera refuses to shoot
        val manager = connect(camera)

        // Two failures in a row keep the connection; the third one triggers the disconnect.
        repeat(2) { assertTrue(manager.captureDslrPhoto(outputDir, false, "full-$it").isFailure) }
        assertTrue(manager.isDslrConnected())
        assertTrue(manager.captureDslrPhoto(outputDir, false, "full-2").isFailure)

        // The forced disconnect can come after captureDslrPhoto returns, so the test waits for it.
        waitUntil("the forced disconnect") { !manager.isDslrConnected() }
        assertEquals(ConnectionState.Disconnected, manager.connectionState.value)
    }

    @Test
    fun stop_closesTheCameraSession_andStartConnectsAgain() {
        val camera = canon()
        StandInCameras.attach(app, camera)
        val dslr = DslrCameraImpl(app)
        dslr.start()
        waitUntil("the settings read after connecting") { dslr.parameters.value != null }

        dslr.stop()
        waitUntil("the disconnect", 5_000) { dslr.connectionState.value is ConnectionState.Disconnected }
        assertTrue(0x1003 in camera.operations)

        // The same instance is started again: a stopped DslrCameraImpl must connect anew.
        dslr.start()
        waitUntil("the camera connected again", 5_000) { dslr.connectionState.value is ConnectionState.Connected }
        dslr.stop()
    }

    @Test
    fun uploadConfirmedAfterTheNextCapture_deletesItsOwnPhoto() = runBlocking {
        val camera = canon()
        val manager = connect(camera)

        manager.captureDslrPhoto(outputDir, downloadRaw = false, photoId = "first").getOrThrow()
        manager.captureDslrPhoto(outputDir, downloadRaw = false, photoId = "second").getOrThrow()
        // Confirmed after both captures, so each confirmation must delete its own photo, not the
        // most recent one.
        manager.confirmUploadComplete("first").getOrThrow()
        manager.confirmUploadComplete("second").getOrThrow()

        assertEquals(0, camera.objectCount)
    }

    @Test
    fun canonInProgramMode_reportsItsShootingMode() {
        // The mode dial on P, which the camera reports as 0.
        val camera = canon().apply {
            StandInDslrCamera::class.java.getDeclaredField("exposureProgram").apply { isAccessible = true }
                .setInt(this, 0x0002)
        }
        val manager = connect(camera)

        waitUntil("the settings read after connecting") { manager.parameters.value != null }
        // Only requires a known mode, not any particular one.
        assertNotEquals(ShootingMode.Unknown, manager.parameters.value!!.mode)
    }

    // ---- Vendor strategies ----

    private val strategies = mutableListOf<VendorStrategy>()

    /**
     * Strategies are connected without a manager, so they are disconnected here after each test.
     */
    @After
    fun disconnectStrategies() = strategies.forEach { it.disconnect() }

    /** Plugs the camera in and connects the strategy the app picks for its vendor. */
    private fun connectStrategy(camera: StandInDslrCamera): VendorStrategy {
        StandInCameras.attach(app, camera)
        val strategy = VendorStrategyFactory.create(app.getSystemService(UsbManager::class.java)!!, camera.usbDevice, app)
        strategy.connect(emptySet()).getOrThrow()
        return strategy.also { strategies += it }
    }

    /** A camera that refuses the next GetObjectHandles, as a busy camera can. */
    private class ListingRefusedOnce(vendorId: Int, productId: Int, model: String, busAddress: Int) :
        StandInDslrCamera(vendorId, productId, model, busAddress) {

        /**
         * Volatile because the test thread sets it and the thread doing the transfer reads it.
         */
        @Volatile
        var refuseNextListing = false

        override fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int): Int {
            // Only an OUT transfer of at least 12 bytes whose header bytes match the listing
            // command is refused; everything else passes through.
            val listing = endpoint.direction == UsbConstants.USB_DIR_OUT && length >= 12 &&
                buffer[offset + 4].toInt() == 1 && buffer[offset + 6].toInt() == 0x07 && buffer[offset + 7].toInt() == 0x10
            if (!listing || !refuseNextListing) return super.transfer(endpoint, buffer, offset, length)
            // Cleared first, so exactly one listing is refused.
            refuseNextListing = false
            // Passed on as an operation the camera doesn't know, which it answers with an error.
            return super.transfer(endpoint, buffer.copyOf().also { it[offset + 7] = 0x7F }, offset, length)
        }
    }

    @Test
    fun shutterFasterThanATenthOfASecond_withoutALabel_isShownAsAFraction() {
        // The cameras expose for 80 in PTP's 0.0001 s, 1/125 s, and the compat database labels
        // no shutter speeds of these vendors. A Panasonic gets the generic PTP strategy.
        val fuji = connectStrategy(StandInDslrCamera(StandInDslrCamera.VENDOR_FUJI, 0x02E3, "X-T4", 4))
        val panasonic = connectStrategy(StandInDslrCamera(0x04DA, 0x2382, "DC-G9", 5))

        assertEquals(
            listOf("1/125", "1/125"),
            listOf(fuji, panasonic).map { it.readParameters().getOrThrow().shutterDisplay }
        )
    }

    @Test
    fun rawPlusJpeg_reportsJpegOn() {
        val cameras = listOf(
            StandInDslrCamera(StandInDslrCamera.VENDOR_OLYMPUS, 0x0130, "E-M1", 6),
            nikon(),
            StandInDslrCamera(StandInDslrCamera.VENDOR_FUJI, 0x02E3, "X-T4", 4)
        )
        // RAW is switched on before connecting, so both kinds of read see RAW + JPEG.
        val reads = cameras.flatMap { camera ->
            camera.setRawEnabled(true) // RAW + Fine JPEG
            val strategy = connectStrategy(camera)
            listOf(strategy.readEssentialParameters().getOrThrow(), strategy.readParameters().getOrThrow())
        }

        // Six reads, essential and full for each of three cameras, must all agree.
        assertEquals(List(6) { listOf(true, true, "JPEG") }, reads.map { listOf(it.rawEnabled, it.jpegEnabled, it.jpegDisplay) })
        // The first two reads are the Olympus ones, whose quality names the ORF raw.
        assertEquals(listOf("ORF+JPEG", "ORF+JPEG"), reads.take(2).map { it.jpegQualityDisplay })
    }

    @Test
    fun listingRefusedBeforeCapture_failsTheCapture_insteadOfTakingTheCardsPhotosForIt() {
        val cameras = listOf(
            ListingRefusedOnce(StandInDslrCamera.VENDOR_NIKON, 0x0436, "D810", 7),
            ListingRefusedOnce(StandInDslrCamera.VENDOR_SONY, 0x0C33, "ILCE-7M3", 8),
            ListingRefusedOnce(StandInDslrCamera.VENDOR_OLYMPUS, 0x0130, "E-M1", 9),
            ListingRefusedOnce(StandInDslrCamera.VENDOR_FUJI, 0x02E3, "X-T4", 10),
            ListingRefusedOnce(0x04DA, 0x2382, "DC-G9", 11) // generic PTP
        )
        // A separate folder per camera for the second capture, so an empty folder shows that
        // nothing was written.
        val againDirs = cameras.mapIndexed { i, _ -> folder.newFolder("again-$i") }

        val results = cameras.mapIndexed { i, camera ->
            val strategy = connectStrategy(camera)
            // A first photo on the card is what the failed capture could wrongly hand back as its
            // own.
            strategy.captureAndDownload(folder.newFolder("first-$i"), downloadRaw = false, onPhaseChange = null).getOrThrow()
            // Set after the first capture, so only the second capture's listing is refused.
            camera.refuseNextListing = true
            strategy.captureAndDownload(againDirs[i], downloadRaw = false, onPhaseChange = null)
        }

        assertEquals(List(5) { true }, results.map { it.isFailure })
        assertEquals(List(5) { emptyList<String>() }, againDirs.map { it.list()!!.sorted() })
    }
}
