package com.gallenex.app.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.gallenex.app.service.CaptureService
import com.gallenex.app.ui.ComposeScreen.Companion.VIEW_PATH
import com.gallenex.camera.dslr.ShadowStandInUsbDeviceConnection
import com.gallenex.camera.dslr.StandInCameras
import com.gallenex.stubs.usbcamera.StandInDslrCamera
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Home on a paired device: the cards follow the view in the Firestore stand-in and the device,
 * the camera choice is stored, the gear opens the dashboard and the settings dialog unpairs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = ComposeScreen.PHONE, shadows = [ShadowStandInUsbDeviceConnection::class])
class HomePageTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pair() = ComposeScreen.pairDevice(app)

    /**
     * Null when the view document does not exist.
     */
    private fun viewDoc(): Map<String, Any>? = runBlocking {
        FirebaseFirestore.getInstance().document(VIEW_PATH).get().await().data
    }

    @Test
    fun home_showsCapturingCloudPermissionsNetworkChargerAndTheStorageBanner() {
        // uploadBlocked is what brings up the "Storage limit reached" banner asserted below.
        ComposeScreen.seedView("capturing" to true, "uploadBlocked" to true)
        runBlocking {
            // The template is keyed by view id. Its 90 shows as "Every 1m 30s".
            FirebaseFirestore.getInstance().collection("timerTemplates").document(ComposeScreen.VIEW)
                .set(mapOf("enabled" to true, "interval" to 90)).await()
        }
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The active network reports Wi-Fi with internet, validated, which the network card reads.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // Only the camera is granted, which leaves the three counted as missing below.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)

        val screen = ComposeScreen.launch()
        screen.waitUntil("the view's state") { has("Every 1m 30s") }
        // Sent only once Home shows the view's state, so the screen is up when the charger
        // broadcast arrives.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        screen.waitUntil("the charger") { has("Power on") }

        assertTrue(screen.has("Storage limit reached"))
        assertTrue(screen.has("Synced"))
        // Notifications, battery optimisation and installing apps are still missing.
        assertTrue(screen.has("3 missing"))
        assertTrue(screen.hasStartingWith("Wi-Fi"))
    }

    @Test
    fun choosingACamera_storesItWritesItToTheViewAndConnectsTheDslr() {
        ComposeScreen.seedView()
        StandInCameras.attach(app, StandInDslrCamera(StandInDslrCamera.VENDOR_CANON, 0x32D9, "Canon EOS 6D Mark II", 8))
        // A running service, so that the camera mode change is picked up without a restart.
        val service = Robolectric.buildService(CaptureService::class.java).create().startCommand(0, 1)
        val screen = ComposeScreen.launch()
        val prefs = app.getSharedPreferences("camera_mode", Context.MODE_PRIVATE)

        screen.click("External Camera")
        screen.waitUntil("the DSLR mode stored") { prefs.getString("mode", null) == "dslr" }
        // The choice lands under settings.camera.mode. The casts fail if either map is missing.
        assertEquals("dslr", ((viewDoc()!!["settings"] as Map<*, *>)["camera"] as Map<*, *>)["mode"])
        // The running service connects the camera without a restart.
        screen.waitUntil("the connected camera", timeoutMs = 30_000) { has("Canon EOS 6D Mark II") }
        service.destroy()

        screen.click("Android Camera")
        screen.waitUntil("the phone mode stored") { prefs.getString("mode", null) == "internal" }
        assertEquals("internal", ((viewDoc()!!["settings"] as Map<*, *>)["camera"] as Map<*, *>)["mode"])
    }

    @Test
    fun settingsGear_opensTheDashboard() {
        ComposeScreen.seedView()
        val screen = ComposeScreen.launch()

        screen.click("Edit settings in Dashboard")

        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://dashboard.example", intent.dataString)
    }

    @Test
    fun settingsGear_withNoBrowserOnTheDevice_keepsHomeOpen() {
        ComposeScreen.seedView()
        val screen = ComposeScreen.launch()
        // Robolectric has no browser, so with this on nothing takes the dashboard URL.
        shadowOf(app).checkActivities(true)

        screen.click("Edit settings in Dashboard")

        assertTrue(screen.has("Select camera"))
    }

    @Test
    fun headerMenuButton_isNamedForScreenReaders() {
        ComposeScreen.seedView()
        val screen = ComposeScreen.launch()
        screen.waitUntil("Home") { has("Select camera") }

        assertTrue(screen.has("Menu"))
    }

    @Test
    fun unpairFromTheSettingsDialog_returnsToTheTokenScreen() {
        // Seeded so that unpairing has a device status to remove from the view.
        ComposeScreen.seedView("androidStatus" to mapOf("model" to "Pixel"))
        val screen = ComposeScreen.launch()
        screen.waitUntil("Home") { has("Select camera") }

        // The header's only button opens the settings dialog.
        screen.click(screen.firstClickable())
        screen.waitUntil("the settings dialog") { has("Unpair Token") }
        screen.click("Unpair Token")

        screen.waitUntil("the token screen") { has("Connect to a view") && !has("Select camera") }
        // Unpairing drops the stored token.
        assertFalse(app.getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE).contains("view_token"))
        screen.waitUntil("the view's device status cleared") { viewDoc()?.containsKey("androidStatus") == false }
    }
}
