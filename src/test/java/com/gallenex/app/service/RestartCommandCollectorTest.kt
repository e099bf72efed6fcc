package com.gallenex.app.service

import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.work.WorkManager
import com.gallenex.app.data.model.RestartCommand
import com.gallenex.app.data.repository.TimerRepository
import com.gallenex.app.di.AppModule
import com.gallenex.app.receiver.TimelapseDeviceAdminReceiver
import com.gallenex.app.ui.MainActivity
import com.gallenex.app.worker.TestWorkManagerRule
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The dashboard's restart command on a kiosk (device-owner) device: with a newer OTA version the
 * OTA worker runs; otherwise the restart alarm brings the service and the kiosk activity back.
 * (The plain restart on a non-kiosk device is covered in CaptureServiceTest.)
 */
@RunWith(RobolectricTestRunner::class)
class RestartCommandCollectorTest {

    @get:Rule
    val workManager = TestWorkManagerRule()

    private val app = RuntimeEnvironment.getApplication()
    private val firestore = FirebaseFirestore.getInstance()
    private val view = firestore.document("users/u1/projects/p1/views/restart-view")
    private lateinit var service: CaptureService

    @Before
    fun setUp() {
        val tokenRepository = EntryPointAccessors.fromApplication(app, AppModule.TokenRepositoryEntryPoint::class.java)
            .tokenRepository()
        // Pairs the device with restart-view of u1/p1, the same document as `view`, so the
        // collector writes the command status there.
        tokenRepository.saveTokenLocally("123456", "restart-view", "u1", "p1")
        runBlocking {
            // Drops documents cached by earlier tests before the view is written afresh.
            firestore.clearPersistence().await()
            // The command starts as pending. Each test checks which status the collector moves it
            // to.
            view.set(mapOf("commands" to mapOf("restart" to mapOf("status" to "pending")))).await()
        }
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Device owner makes this a kiosk device, the case these tests cover.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, TimelapseDeviceAdminReceiver::class.java))
        // The service as Hilt injects it, with the two repositories the collector uses.
        service = Robolectric.buildService(CaptureService::class.java).get()
        // get() without create() never runs onCreate, so the repositories are assigned here. The
        // timer repository reads the view through this test's Firestore and token.
        service.timerRepository = TimerRepository(firestore, tokenRepository)
        service.configRepository = EntryPointAccessors.fromApplication(app, AppModule.ConfigRepositoryEntryPoint::class.java)
            .configRepository()
    }

    /**
     * The dotted name reads the nested field commands.restart.status.
     */
    private fun restartStatus() = runBlocking { view.get().await().get("commands.restart.status") }

    private fun emitPendingRestart() = runBlocking {
        RestartCommandCollector(service).emit(RestartCommand(Timestamp.now(), "pending"))
    }

    @Test
    fun restartCommand_onKioskWithNewerOtaVersion_enqueuesOtaWorker() {
        // The cached copy of config/mobile that ConfigRepository serves.
        app.getSharedPreferences("mobile_config", Context.MODE_PRIVATE).edit()
            .putBoolean("otaEnabled", true).putInt("otaVersionCode", 779).commit()

        emitPendingRestart()

        // "processing" rather than "completed": the OTA worker carries the restart on from here.
        assertEquals("processing", restartStatus())
        // The unique work name and its tag are both "manual_ota_check". Exactly one entry means it
        // was enqueued once.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("manual_ota_check").get()
        assertEquals(1, work.size)
        assertTrue(work[0].tags.contains("manual_ota_check"))
    }

    @Test
    fun restartCommand_onKioskWithoutNewerOta_restartAlarmStartsServiceAndActivity() {
        emitPendingRestart()

        // Without a newer version the command completes at once and leaves a restart alarm.
        assertEquals("completed", restartStatus())
        val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single() also asserts that exactly one alarm was scheduled.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
        // What the alarm triggers runs on the main looper, so it is idled before the starts are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(CaptureService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
