package com.gallenex.app.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.gallenex.app.receiver.TimelapseDeviceAdminReceiver
import com.gallenex.app.ui.viewmodel.HomeViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The settings dialog's device actions on a paired device: "Update App" (the OTA download handed
 * to the installer) and, on a device-owner device, "Reboot Device" and "Remove Kiosk Mode".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsActionsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pair() {
        ComposeScreen.pairDevice(app)
        // Every test starts from the same paired, freshly seeded view.
        ComposeScreen.seedView()
    }

    private fun openSettings(): ComposeScreen {
        val screen = ComposeScreen.launch()
        screen.waitUntil("Home") { has("Select camera") }
        // The header's only button opens the settings dialog.
        screen.click(screen.firstClickable())
        screen.waitUntil("the settings dialog") { has("Unpair Token") }
        return screen
    }

    @Test
    fun updateApp_onNonOwnerDevice_downloadsTheApkAndOpensTheInstallDialog() {
        // Its 4096 bytes are checked again below on the downloaded copy.
        val release = File(app.filesDir, "release-779.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        runBlocking {
            FirebaseStorage.getInstance().reference.child("releases/r779.apk").putFile(Uri.fromFile(release)).await()
            // config/mobile offers version 779 at the path the APK was just uploaded to.
            FirebaseFirestore.getInstance().document("config/mobile")
                .set(mapOf("otaEnabled" to true, "otaVersionCode" to 779, "otaUrl" to "releases/r779.apk")).await()
        }
        val screen = openSettings()
        screen.waitUntil("the update offered") { has("Update Available") }

        // The row's progress spinner animates for as long as the update runs, so frames stop here
        // and the main looper only runs what is due while the download completes.
        ShadowChoreographer.setPaused(true)
        // Invoked directly rather than through click(), which would run frames. The !! fails if
        // the node has no action.
        screen.node("Update Available").config[SemanticsActions.OnClick].action!!.invoke()
        var install: Intent? = null
        val deadline = System.currentTimeMillis() + 15_000
        // Waits on wall-clock time while the download runs off the main thread. Each round idles
        // the looper and checks for a start.
        while (install == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Starts other than ACTION_VIEW are consumed and skipped.
            install = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
            Thread.sleep(10)
        }
        assertNotNull(install)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is handed over as a content URI of the app's own FileProvider.
        assertEquals("${app.packageName}.fileprovider", install!!.data?.authority)
        // The downloaded copy has exactly the uploaded size.
        assertEquals(4096L, File(app.cacheDir, "update.apk").length())
    }

    @Test
    fun updateApp_endingWithoutAnInstall_isNoLongerShownInProgress() {
        runBlocking {
            FirebaseFirestore.getInstance().document("config/mobile")
                .set(mapOf("otaEnabled" to true, "otaVersionCode" to 779, "otaUrl" to "releases/missing.apk")).await()
        }
        val screen = ComposeScreen.launch()
        // The same view model instance the activity's screen uses.
        val viewModel = ViewModelProvider(screen.activity)[HomeViewModel::class.java]
        screen.waitUntil("the update offered") { viewModel.uiState.value.isUpdateAvailable }

        // The APK is not in storage, so the update returns without installing anything; it may
        // already have returned when the call does (the view model starts it on the main thread).
        viewModel.triggerOtaUpdate()
        val deadline = System.currentTimeMillis() + 15_000
        // Stops as soon as isUpdating clears, or after 15 s.
        while (viewModel.uiState.value.isUpdating && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertFalse(viewModel.uiState.value.isUpdating)
    }

    @Test
    fun rebootThenRemoveKioskMode_onDeviceOwner() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The reboot and kiosk options only show on a device-owner device.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, TimelapseDeviceAdminReceiver::class.java))
        val screen = openSettings()
        screen.waitUntil("the kiosk options") { has("Reboot Device") && has("Kiosk") }

        screen.click("Reboot Device")
        screen.waitUntil("the reboot confirmation") { has("Reboot Device?") }
        screen.click("Reboot")
        screen.waitUntil("the confirmation closed") { !has("Reboot Device?") }

        screen.click("Remove Kiosk Mode")
        screen.waitUntil("the removal confirmation") { has("Remove Kiosk Mode?") }
        // The same label now also names the dialog's confirm button. find() takes the last match,
        // so this presses the dialog's button, not the row.
        screen.click("Remove Kiosk Mode")

        // The header no longer shows the device as a kiosk.
        screen.waitUntil("kiosk mode removed") { !has("Kiosk") && !has("Reboot Device") }
    }
}
