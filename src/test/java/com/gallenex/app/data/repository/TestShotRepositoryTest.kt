package com.gallenex.app.data.repository

import com.gallenex.app.data.model.TestShotMetadata
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TestShotRepositoryTest {

    /**
     * A new folder for every test, deleted after it.
     */
    @get:Rule
    val bucket = TemporaryFolder()

    @After
    fun tearDown() {
        // The property is process-wide, so it is cleared to keep later tests from using this
        // folder.
        System.clearProperty(FirebaseStorage.DIR_PROPERTY)
    }

    @Test
    fun remoteTestShot_isUploadedAndTheCommandCompleted() = runBlocking {
        // Storage uses this test's folder from here until tearDown.
        System.setProperty(FirebaseStorage.DIR_PROPERTY, bucket.root.path)
        val app = RuntimeEnvironment.getApplication()
        val firestore = FirebaseFirestore.getInstance()
        firestore.clearPersistence().await()
        val tokenRepository = TokenRepository(app, firestore)
        // The local pairing gives the repository the user, project and view IDs in the path below.
        tokenRepository.saveTokenLocally("123456", "v1", "u1", "p1")
        val view = firestore.document("users/u1/projects/p1/views/v1")
        // The stale "error" is seeded so the test can show that completing the command removes it.
        view.set(mapOf("commands" to mapOf("testShot" to mapOf("status" to "pending", "error" to "old")))).await()
        val repository = TestShotRepository(tokenRepository, FirebaseStorage.getInstance(), firestore)
        val photo = File(app.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        val url = repository.uploadTestShot(photo).getOrThrow()
        repository.updateTestShotCompleted(url, TestShotMetadata("wide", 100, "1/100", "f/1.8", 0.0, "off", "auto"))
            .getOrThrow()

        // The returned URL must point at the same three bytes that were uploaded.
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(url).readBytes())
        val testShot = view.get().await().get("commands.testShot") as Map<*, *>
        assertEquals("completed", testShot["status"])
        assertEquals(url, testShot["url"])
        assertFalse(testShot.containsKey("error"))
    }
}
