package com.gallenex.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = ComposeScreen.PHONE)
class UiShotsTmp {
    private fun ComposeScreen.shot(name: String) {
        frames(60)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("/tmp/ui-shots").mkdirs()
        File("/tmp/ui-shots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun shots() {
        ComposeScreen.seedView("capturing" to true, "uploadBlocked" to true)
        val s0 = ComposeScreen.launch()
        s0.tap("4"); s0.tap("8")
        s0.click("Connect")
        s0.waitUntil("err") { has("Token must be 6 digits") }
        s0.shot("token")
        s0.activity.finish()
        ComposeScreen.pairDevice(RuntimeEnvironment.getApplication())
        val s = ComposeScreen.launch()
        s.waitUntil("Home") { has("Select camera") }
        s.shot("home")
        s.click("Charger")
        s.waitUntil("status") { has("Device Status") && !has("Select camera") }
        s.shot("status")
        s.click(s.firstClickable())
        s.waitUntil("Home") { has("Select camera") && !has("Device Status") }
        s.click("Permissions")
        s.waitUntil("perm") { has("External camera (USB)") && !has("Select camera") }
        s.shot("permissions")
    }
}
