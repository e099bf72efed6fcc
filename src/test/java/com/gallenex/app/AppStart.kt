package com.gallenex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import com.gallenex.app.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does, under Robolectric: TimelapseApplication and MainActivity
 * as the manifest declares them, with the manifest's startup provider set up (Robolectric creates
 * no content providers by itself), on the stand-ins in stubs/. Saves what the screen shows to
 * target/app-start.png. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // The authority must be the one the manifest declares for the startup provider, or its
        // initializers never run.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.gallenex.app.dev.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work the activity posted during setup, so the screen is drawn in its settled
        // state.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // After setup the decor view is laid out, so its width and height are non-zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative path, resolved against the working directory the run starts in.
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }
}
