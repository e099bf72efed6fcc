package com.gallenex.app.ui.screens

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.os.Looper
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.gallenex.app.camera.Camera2PreviewController
import com.gallenex.app.camera.ShadowStandInCameraDevice
import com.gallenex.app.camera.ShadowStandInCaptureSession
import com.gallenex.app.camera.ShadowStandInImageReader
import com.gallenex.app.camera.ShadowStandInSurfaceImage
import com.gallenex.app.camera.StandInPhoneCameras
import com.gallenex.app.ui.ComposeScreen
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * The viewfinder from Home's Android Camera row, on the stand-in phone camera: the preview
 * streams, a button per detected lens, a lens choice goes to the view's settings, and the screen
 * closes itself after two minutes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        ShadowStandInCaptureSession::class, ShadowStandInCameraDevice::class,
        ShadowStandInImageReader::class, ShadowStandInSurfaceImage::class
    ]
)
class ViewfinderScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first search of the view tree for the first TextureView; null if there is none.
     */
    private fun textureView(view: View): TextureView? = when (view) {
        is TextureView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textureView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Reads settings.camera.internal.lens from the view's document; a missing level or a wrong
     * type gives null instead of throwing.
     */
    private fun internalLens(): Any? = runBlocking {
        val settings = FirebaseFirestore.getInstance().document(ComposeScreen.VIEW_PATH).get().await().get("settings")
        (((settings as? Map<*, *>)?.get("camera") as? Map<*, *>)?.get("internal") as? Map<*, *>)?.get("lens")
    }

    @Test
    fun viewfinder_previewsSwitchesLensAndClosesAfterTwoMinutes() {
        // All of this is in place before launch, so the screen starts paired, seeded, permitted
        // and with cameras present.
        ComposeScreen.pairDevice(app)
        ComposeScreen.seedView()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInPhoneCameras.install(app)
        val screen = ComposeScreen.launch()

        // The click goes to the clickable child found under the row's text node.
        screen.click(screen.clickableChild(screen.node("Android Camera")))
        screen.waitUntil("the lens buttons") { has("Wide") && has("Normal") }

        // Robolectric draws no hardware layer, so the test hands the TextureView its surface.
        val view = textureView(screen.activity.window.decorView)!!
        // Texture name 0 is enough, because the test only counts frames and never draws them.
        val texture = SurfaceTexture(0)
        val frames = AtomicInteger()
        texture.setOnFrameAvailableListener { frames.incrementAndGet() }
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 1080, 1440)
        // Five frames show that the preview streams and did not deliver a single image.
        screen.waitUntil("preview frames") { frames.get() >= 5 }

        screen.click("Wide")
        // Checked in Firestore, not on screen, because the lens choice must reach the view's
        // settings.
        screen.waitUntil("the lens written to the view") { internalLens() == "wide" }
        val before = frames.get()
        // More than five new frames after the write show that the preview keeps streaming on the
        // new lens.
        screen.waitUntil("the wide lens previewing") { frames.get() > before + 5 }

        // The two-minute countdown runs on the clock its delays use; back on Home when it ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        // A long real-time timeout, so the close can reach the screen after the clock jump.
        screen.waitUntil("the viewfinder closed", timeoutMs = 150_000) { !has("Wide") }
        // Home must be back, not only the viewfinder gone.
        assertTrue(screen.has("Android Camera"))
    }

    @Test
    fun previewStoppedWhileTheCameraOpens_givesTheCameraBack() {
        StandInPhoneCameras.install(app)
        // The loopers before construction, so the controller's camera thread is the only new one.
        val loopers = ShadowLooper.getAllLoopers().toSet()
        val controller = Camera2PreviewController(app)
        // single() fails if the controller created no looper or more than one.
        val cameraThread = (ShadowLooper.getAllLoopers() - loopers).single()

        // The screen pauses right after starting: the camera opens only after the stop.
        shadowOf(cameraThread).pause()
        // Start and stop are both queued while the camera thread is paused, so the open finishes
        // only after the stop.
        controller.startPreview(SurfaceTexture(0), Size(640, 480))
        controller.stopPreview()
        shadowOf(cameraThread).idle()

        // The device Robolectric last opened, read by reflection because the shadow keeps it in a
        // private static field.
        val opened = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        // Throwing shows that the controller closed the device that opened late, instead of
        // keeping it.
        assertThrows(IllegalStateException::class.java) { opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
        // Resumed before release, so release does not meet a paused camera thread.
        shadowOf(cameraThread).unPause()
        controller.release()
    }
}
