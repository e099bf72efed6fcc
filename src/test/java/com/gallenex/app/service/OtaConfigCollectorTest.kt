package com.gallenex.app.service

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import com.gallenex.app.data.model.MobileConfig
import com.gallenex.app.receiver.TimelapseDeviceAdminReceiver
import com.gallenex.app.ui.MainActivity
import com.gallenex.app.update.OtaInstallReceiver
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaConfigCollectorTest {

    @Test
    fun kioskAutoUpdate_installsSilently_andInstallSuccessRestartsServiceAndActivity() {
        val app = RuntimeEnvironment.getApplication()
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Being device owner makes this a kiosk device, the case where otaAutoUpdateKiosk asks for
        // a silent install through a PackageInstaller session rather than an install dialog.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, TimelapseDeviceAdminReceiver::class.java))
        // A 4096-byte file of the values 0..127 then -128..-1, repeating, uploaded to the path
        // that otaUrl names below.
        val release = File(app.filesDir, "release-779.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        runBlocking {
            FirebaseStorage.getInstance().reference.child("releases/kiosk-779.apk").putFile(Uri.fromFile(release)).await()
        }
        val service = Robolectric.buildService(CaptureService::class.java).get()
        val config = MobileConfig(
            otaEnabled = true,
            otaVersionCode = 779,
            otaUrl = "releases/kiosk-779.apk",
            otaAutoUpdateKiosk = true
        )

        // One config is handed straight to the collector, as the flow would deliver it.
        runBlocking { OtaConfigCollector(Ref.IntRef(), service).emit(config) }

        // A PackageInstaller session was committed; the installer reports success to its receiver.
        val session = app.packageManager.packageInstaller.allSessions.single()
        // FLAG_NO_CREATE only returns the PendingIntent already registered with the session id as
        // request code, and null otherwise. Sending it with an EXTRA_STATUS fill-in plays the
        // installer's result.
        PendingIntent.getBroadcast(
            app,
            session.sessionId,
            Intent(app, OtaInstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        ).send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // The broadcast is delivered on the main looper, so the receiver only runs once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(app).nextStartedService
        assertEquals(CaptureService::class.java.name, started.component?.className)
        assertEquals("ota_install", started.getStringExtra("restart_source"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
