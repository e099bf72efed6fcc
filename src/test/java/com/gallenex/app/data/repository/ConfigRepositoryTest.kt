package com.gallenex.app.data.repository

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each test clears the local Firestore cache first, so no document or cached config carries over
 * from an earlier run.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest {

    @Test
    fun observeConfig_emitsTheCacheThenTheBackendConfigAndCachesIt() = runBlocking {
        val firestore = FirebaseFirestore.getInstance()
        // Clears the local cache, so the first emission cannot come from a config cached in an
        // earlier run.
        firestore.clearPersistence().await()
        firestore.document("config/mobile")
            .set(mapOf("heartbeatIntervalSeconds" to 30, "otaEnabled" to true, "otaUrl" to "releases/r.apk")).await()
        val repository = ConfigRepository(firestore, RuntimeEnvironment.getApplication())

        // The cached config is emitted first and the backend document second; take(2) stops
        // collecting after both.
        val (cached, remote) = repository.observeConfig().take(2).toList()

        // 60 is the value before any backend config has been cached; the document says 30.
        assertEquals(60, cached.heartbeatIntervalSeconds)
        assertEquals(30, remote.heartbeatIntervalSeconds)
        assertEquals("releases/r.apk", remote.otaUrl)
        // The backend config becomes the current one once it arrives.
        assertEquals(remote, repository.getCurrentConfig())
    }
}
