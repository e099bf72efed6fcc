package com.gallenex.app.service

import android.Manifest
import android.content.Context
import android.os.Bundle
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimelapseMessagingServiceTest {

    @Test
    fun onNewToken_publishesTheTokenOnThePairedView() = runBlocking {
        val firestore = FirebaseFirestore.getInstance()
        // Drops documents cached by earlier tests.
        firestore.clearPersistence().await()
        val view = firestore.document("users/u1/projects/p1/views/v1")
        view.set(mapOf("token" to "123456")).await()
        // These three keys name the paired view the service writes the token to.
        RuntimeEnvironment.getApplication().getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_id", "u1").putString("project_id", "p1").putString("view_id", "v1").commit()

        // create() runs onCreate before the token arrives.
        Robolectric.buildService(TimelapseMessagingService::class.java).create().get().onNewToken("fcm-token-1")

        // The service writes on its IO scope.
        withTimeout(5_000) {
            // Polls every 20 ms, giving up after 5 s. The dotted name reads the nested
            // androidStatus.fcmToken.
            while (view.get().await().getString("androidStatus.fcmToken") != "fcm-token-1") delay(20)
        }
    }

    @Test
    fun wakeMessage_forThisView_startsCaptureService() {
        val app = RuntimeEnvironment.getApplication()
        // The message's viewId has to equal this stored view_id for the wake to apply.
        app.getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE).edit().putString("view_id", "v1").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(TimelapseMessagingService::class.java).create().get()

        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "wake_device"); putString("viewId", "v1") }))

        val started = shadowOf(app).nextStartedService
        assertEquals(CaptureService::class.java.name, started?.component?.className)
        // "fcm" marks the start as coming from a push message.
        assertEquals("fcm", started?.getStringExtra("restart_source"))
    }
}
