package com.gallenex.app.data.repository

import com.gallenex.app.data.model.DeviceStatus
import com.gallenex.app.data.model.TimerSettings
import com.gallenex.app.data.model.ViewConfig
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimerRepositoryTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own repositories.
     */
    private val firestore = FirebaseFirestore.getInstance()
    private val tokenRepository = TokenRepository(RuntimeEnvironment.getApplication(), firestore)
    private val repository = TimerRepository(firestore, tokenRepository)
    private val view = firestore.document("users/u1/projects/p1/views/v1")

    @Before
    fun pair() = runBlocking {
        // The cache is cleared before pairing, so every test starts without documents from earlier
        // tests.
        firestore.clearPersistence().await()
        tokenRepository.saveTokenLocally("123456", "v1", "u1", "p1")
    }

    @Test
    fun observeViewConfig_emitsAgainAfterTheViewChanges() = runBlocking {
        view.set(mapOf("name" to "Garden", "token" to "123456", "capturing" to false, "storageUsed" to 5)).await()
        // Unlimited capacity means send never suspends, so the collector cannot stall while the
        // test is busy updating the view.
        val configs = Channel<ViewConfig?>(Channel.UNLIMITED)
        // Collecting on IO keeps the runBlocking thread free to receive and to write the update.
        val collecting = launch(Dispatchers.IO) { repository.observeViewConfig().collect { configs.send(it) } }
        // A missing emission fails the test after 5 s instead of hanging it.
        withTimeout(5_000) {
            val first = configs.receive()!!
            assertEquals(false, first.capturing)
            // Firestore stores whole numbers as 64-bit, so the Int 5 is read back as 5L.
            assertEquals(5L, first.storageUsed)
            view.update("capturing", true).await()
            assertEquals(true, configs.receive()?.capturing)
        }
        // runBlocking waits for its children, so the test would never finish without this cancel.
        collecting.cancel()
    }

    @Test
    fun getTimerSettings_readsTheNestedSchedule() = runBlocking {
        // The template's document ID is the paired view ID.
        firestore.collection("timerTemplates").document("v1").set(mapOf(
            "enabled" to true,
            "interval" to 60,
            "schedule" to mapOf("enabled" to true, "daysOfWeek" to listOf(1, 2),
                "timeRanges" to listOf(mapOf("start" to "08:00", "end" to "18:00")))
        )).await()

        val expected = TimerSettings(enabled = true, interval = 60, schedule = TimerSettings.Schedule(
            enabled = true, daysOfWeek = listOf(1, 2), timeRanges = listOf(TimerSettings.TimeRange("08:00", "18:00"))))
        assertEquals(expected, repository.getTimerSettings())
    }

    @Test
    fun updateAndroidStatus_writesCapturingAndDeviceIntoTheView() = runBlocking {
        view.set(mapOf("token" to "123456")).await()

        assertTrue(repository.updateAndroidStatus(true, "timer", null, null, DeviceStatus(batteryLevel = 80)).isSuccess)

        val status = view.get().await()
        assertEquals("timer", status.getString("androidStatus.capturing.reason"))
        // Stored as a 64-bit integer, so the 80 is read back as a Long.
        assertEquals(80L, status.getLong("androidStatus.device.batteryLevel"))
    }

    @Test
    fun updateAndroidStatus_failsWhenTheViewDoesNotExist() = runBlocking {
        // No view document exists after the cache is cleared, so the write is reported as a failed
        // Result rather than thrown.
        assertTrue(repository.updateAndroidStatus(true, "timer", null, null, null).isFailure)
    }
}
