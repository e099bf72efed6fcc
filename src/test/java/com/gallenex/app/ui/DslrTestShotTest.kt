package com.gallenex.app.ui

import com.gallenex.camera.dslr.ShadowStandInUsbDeviceConnection
import com.gallenex.camera.dslr.StandInCameras
import com.gallenex.stubs.usbcamera.StandInDslrCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The local DSLR test shot from Home's External Camera row, on a stand-in camera: the overlay
 * runs through the capture phases to the photo and its metadata; Close removes the overlay and
 * the local file, and the shot is gone from the camera's card.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = ComposeScreen.PHONE, shadows = [ShadowStandInUsbDeviceConnection::class])
class DslrTestShotTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun testShot_showsPhotoAndMetadata_thenCloses() {
        ComposeScreen.pairDevice(app)
        ComposeScreen.seedView()
        val camera = StandInDslrCamera(StandInDslrCamera.VENDOR_CANON, 0x32D9, "Canon EOS 6D Mark II", 8)
        StandInCameras.attach(app, camera)
        val screen = ComposeScreen.launch()
        // The capture manager is started by hand here, so the wait for the connected camera can
        // succeed.
        screen.activity.dslrCaptureManager.start()

        // The row names the camera once it is connected and its settings are read.
        screen.waitUntil("the connected camera") { has("Canon EOS 6D Mark II") }
        // The row's last clickable child is its action button, which starts the test shot.
        screen.click(screen.clickableChild(screen.node("External Camera")))

        screen.waitUntil("the capture progress") { has("Test shot") }
        // The longer timeout covers every capture phase. "Close" only appears with the photo.
        screen.waitUntil("the photo", timeoutMs = 30_000) { has("Close") }
        assertTrue(screen.has("Test shot photo"))
        assertTrue(screen.has("Camera"))
        assertTrue(screen.has("ISO"))
        // The camera's ISO 100, 1/125 s and f/5.6, read from the JPEG's EXIF
        assertTrue(screen.has("100") && screen.has("1/125s") && screen.has("f/5.6"))

        screen.click("Close")
        screen.waitUntil("the overlay closed") { !has("Test shot") }
        // No JPEG may stay in the cache. The !! fails if the cache directory is missing.
        assertFalse(app.cacheDir.listFiles()!!.any { it.extension.equals("jpg", true) })
        // Deleting from the card finishes after the overlay has closed, so this waits for it.
        screen.waitUntil("the shot deleted from the card") { camera.objectCount == 0 }
        assertEquals(0, camera.objectCount)
    }
}
