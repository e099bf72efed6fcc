package com.gallenex.app.worker

import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.gallenex.app.di.AppModule
import com.gallenex.app.service.CaptureService
import dagger.hilt.android.EntryPointAccessors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceCheckWorkerTest {

    /**
     * Each test gets its own WorkManager, which runs work on the calling thread.
     */
    @get:Rule
    val workManager = TestWorkManagerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // So that nextStartedService reports only what this test's check started.
        shadowOf(app).clearStartedServices()
    }

    private fun runCheck() {
        // result.get() waits for the enqueue; with the rule's direct executor the worker has
        // already run by then.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<ServiceCheckWorker>().build()).result.get()
        // Delivers anything the worker posted to the main looper, such as the service start.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pairedDevice_withServiceStopped_startsCaptureService() {
        // Saved through the Hilt entry point, so the token lands in the repository the app uses.
        EntryPointAccessors.fromApplication(app, AppModule.TokenRepositoryEntryPoint::class.java)
            .tokenRepository()
            .saveTokenLocally("token", "view-1", "user-1", "project-1")

        runCheck()

        assertEquals(CaptureService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun unpairedDevice_startsNothing() {
        runCheck()

        assertNull(shadowOf(app).nextStartedService)
    }
}
