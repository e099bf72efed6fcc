package com.gallenex.app.data.repository

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenRepositoryTest {

    private val firestore = FirebaseFirestore.getInstance()
    private val repository = TokenRepository(RuntimeEnvironment.getApplication(), firestore)

    @Before
    fun seedViews() = runBlocking<Unit> {
        firestore.clearPersistence().await()
        // Two views under different users and projects, so the lookup has to pick the view by its
        // token.
        firestore.document("users/u1/projects/p1/views/v1").set(mapOf("name" to "Garden", "token" to "123456")).await()
        firestore.document("users/u2/projects/p2/views/v2").set(mapOf("name" to "Roof", "token" to "654321")).await()
    }

    @Test
    fun findViewByToken_returnsTheViewWithTheIdsOfItsPath() = runBlocking {
        // The user, project and view IDs come from the matched document's path.
        assertEquals(ViewData("v1", "u1", "p1", "Garden", "123456"), repository.findViewByToken("123456"))
    }

    @Test
    fun findViewByToken_unknownTokenIsNull() = runBlocking {
        // No view holds this token, so the result is null rather than an exception.
        assertNull(repository.findViewByToken("000000"))
    }
}
