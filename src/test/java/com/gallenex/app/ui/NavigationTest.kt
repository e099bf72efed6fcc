package com.gallenex.app.ui

import com.gallenex.camera.dslr.ShadowStandInUsbDeviceConnection
import com.gallenex.camera.dslr.StandInCameras
import com.gallenex.stubs.usbcamera.StandInDslrCamera
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * From Home to each secondary screen and back with its own back control: Status (Charger card),
 * Permissions, Log (Cloud card), DSLR warnings (the warning badge of a connected stand-in camera
 * on battery) and Viewfinder (the phone camera's button).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = ComposeScreen.PHONE, shadows = [ShadowStandInUsbDeviceConnection::class])
class NavigationTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Home counts only once the Status screen's "Device Status" is gone as well.
     */
    private fun ComposeScreen.home() = waitUntil("Home") { has("Select camera") && !has("Device Status") }

    private fun ComposeScreen.visitAndReturn(screenText: String) {
        // A secondary screen counts once its own text shows and Home's does not. Its first
        // clickable node is its back control.
        waitUntil(screenText) { has(screenText) && !has("Select camera") }
        click(firstClickable())
        home()
    }

    @Test
    fun eachScreen_opensFromHomeAndGoesBack() {
        ComposeScreen.pairDevice(app)
        ComposeScreen.seedView()
        val camera = StandInDslrCamera(StandInDslrCamera.VENDOR_CANON, 0x32D9, "Canon EOS 6D Mark II", 7)
        StandInCameras.attach(app, camera)
        val screen = ComposeScreen.launch()
        screen.activity.dslrCaptureManager.start()
        screen.home()

        screen.click("Charger")
        screen.visitAndReturn("Device Status")

        screen.click("Permissions")
        screen.visitAndReturn("External camera (USB)")

        screen.click("Cloud")
        screen.visitAndReturn("Upload Status")

        // The badge only appears once the camera is connected and its state has been read, hence
        // the wait.
        screen.waitUntil("the camera's warning badge") { has("Warnings") }
        screen.click("Warnings")
        screen.visitAndReturn("External Camera Status")

        // The Android Camera row's action button opens the Viewfinder. Without camera permission,
        // that screen asks for it.
        screen.click(screen.clickableChild(screen.node("Android Camera")))
        screen.waitUntil("Viewfinder") { has("Camera permission required") }
        screen.click("Go Back")
        screen.home()
    }
}
