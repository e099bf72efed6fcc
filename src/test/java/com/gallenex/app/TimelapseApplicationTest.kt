package com.gallenex.app

import android.content.Context
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import com.gallenex.app.worker.ServiceCheckWorker
import com.gallenex.app.worker.TestWorkManagerRule
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimelapseApplicationTest {

    @get:Rule
    val workManager = TestWorkManagerRule()

    @Test
    fun appStart_setsRecoveryFlags_loadsOpenCv_observesLifecycle_startsLogger_schedulesServiceCheck() {
        val app = RuntimeEnvironment.getApplication() as TimelapseApplication
        // Starts from an empty Firestore cache, so the device document checked below can only come
        // from this start.
        runBlocking { FirebaseFirestore.getInstance().clearPersistence().await() }
        // The previous install was version 777, so this start follows an update.
        app.getSharedPreferences("update_recovery", Context.MODE_PRIVATE).edit()
            .putInt("last_version_code", 777).commit()

        // Robolectric already ran onCreate before the test stored the version code; this second
        // call is the start under test.
        app.onCreate()

        assertTrue(TimelapseApplication.isPostUpdateRecovery)
        assertFalse(TimelapseApplication.isInCrashLoop)
        // The OpenCV natives answer.
        assertEquals(2, Mat.eye(2, 2, CvType.CV_8U).rows())
        // The lifecycle observer follows the process lifecycle.
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // ON_START then ON_STOP leaves the process lifecycle back in the background for later
        // tests.
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(app.appLifecycleObserver.isInForeground.value)
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // The remote logger registered this device.
        val deviceId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        val device = runBlocking {
            FirebaseFirestore.getInstance().collection("devices").document(deviceId).get().await()
        }
        assertTrue(device.exists())
        // The periodic service check is scheduled.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("service_check").get()
        // Unique work named "service_check" holds exactly one request.
        assertEquals(1, work.size)
        // WorkManager tags each request with its worker's class name.
        assertTrue(work[0].tags.contains(ServiceCheckWorker::class.java.name))
    }
}
