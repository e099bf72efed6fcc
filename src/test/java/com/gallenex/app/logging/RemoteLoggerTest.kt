package com.gallenex.app.logging

import android.os.Looper
import android.provider.Settings
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteLoggerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val firestore = FirebaseFirestore.getInstance()

    /** Logs one full batch on a device whose debugEnabledUntil is [until]; returns the stored log count. */
    private fun logBatchWithDebugUntil(deviceId: String, until: Date): Int {
        // Each test uses its own device ID, so the log collections of different tests never mix.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        val device = firestore.collection("devices").document(deviceId)
        runBlocking { device.set(mapOf("debugEnabledUntil" to Timestamp(until))).await() }
        val logger = RemoteLogger(firestore, app)
        logger.init("view-1", "View")
        // Runs what init posted to the main looper before any line is logged.
        shadowOf(Looper.getMainLooper()).idle()

        // Twenty lines make one full batch.
        repeat(20) { logger.i("Test", "line $it") }

        // Runs the posted batch write before the logs are counted.
        shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { device.collection("logs").get().await().size() }
    }

    @Test
    fun debugEnabledInFuture_writesLogBatch() {
        // Debug logging is enabled for one more hour.
        val count = logBatchWithDebugUntil("logger-on", Date(System.currentTimeMillis() + 3_600_000))
        assertEquals(20, count)
    }

    @Test
    fun debugEnabledInPast_writesNothing() {
        val count = logBatchWithDebugUntil("logger-off", Date(System.currentTimeMillis() - 3_600_000))
        // The debug window ended an hour ago, so no line may be stored.
        assertEquals(0, count)
    }
}
