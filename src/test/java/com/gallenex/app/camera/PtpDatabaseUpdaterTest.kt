package com.gallenex.app.camera

import com.gallenex.camera.dslr.compat.repository.CameraCompatRepository
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PtpDatabaseUpdaterTest {

    private val app = RuntimeEnvironment.getApplication()
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    @Before
    fun resetConfig() = runBlocking<Unit> {
        // Clears values published by an earlier test so each test sees only its own.
        remoteConfig.reset().await()
    }

    @Test
    fun checkForUpdates_appliesANewerPublishedDatabase() = runBlocking {
        // The bundled database under a newer version, so later tests see the same content.
        val bundled = app.assets.open("ptp-compat.json").bufferedReader().readText()
        val current = CameraCompatRepository.getInstance(app).getVersion()
        // Appending ".1", e.g. "5" gives "5.1", makes a version the updater must rank above the
        // current one.
        val newer = "$current.1"
        remoteConfig.publishValues(mapOf(
            "ptp_compat_version" to newer,
            "ptp_compat_database" to bundled.replaceFirst("\"version\": \"[^\"]*\"".toRegex(), "\"version\": \"$newer\"")
        ))

        val result = PtpDatabaseUpdater(app).checkForUpdates().getOrThrow()

        assertEquals(PtpDatabaseUpdater.UpdateResult.Updated(current, newer), result)
        assertEquals(newer, CameraCompatRepository.getInstance(app).getVersion())
    }

    @Test
    fun checkForUpdates_newerVersionWithoutDatabaseFails() = runBlocking {
        // Published without "ptp_compat_database", so there is a version but nothing to apply.
        remoteConfig.publishValues(mapOf("ptp_compat_version" to "99999"))

        assertTrue(PtpDatabaseUpdater(app).checkForUpdates().isFailure)
    }
}
