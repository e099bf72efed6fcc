/*
 * Looks up a view document by its token in Firestore and keeps the token and IDs in a private
 * SharedPreferences file. findViewByToken searches every "views" collection at once and turns the
 * first match into ViewData, whose fields can then be stored with saveTokenLocally. The getters,
 * getRequiredCredentials and hasToken read those stored values back, and clearToken erases them.
 */
package com.gallenex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.tasks.await

@Singleton
class TokenRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val firestore: FirebaseFirestore
) {

    companion object {
        private const val KEY_TOKEN = "view_token"
        private const val KEY_VIEW_ID = "view_id"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PROJECT_ID = "project_id"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE)

    /**
     * Validates a token against Firestore and returns the view data.
     * Uses collectionGroup to find the view across all users/projects.
     */
    suspend fun findViewByToken(token: String?): ViewData? {
        return try {
            val snapshot = firestore.collectionGroup("views")
                .whereEqualTo("token", token)
                .limit(1)
                .get()
                .await()

            // No document carries this token, so the result is null rather than an error.
            if (snapshot.isEmpty) return null

            val doc = snapshot.documents.first()
            val data = doc.data ?: return null

            // Extract IDs from the document path:
            // segment 1 is the user ID, segment 3 the project ID
            val pathSegments = doc.reference.path.split("/")
            val userId = pathSegments[1]
            val projectId = pathSegments[3]

            ViewData(
                viewId = doc.id,
                userId = userId,
                projectId = projectId,
                name = data["name"] as? String ?: "",
                token = data["token"] as? String ?: ""
            )
        } catch (e: Exception) {
            // Any failure, including an index error on the path, is rethrown as a plain Exception
            // that keeps only the message.
            throw Exception("Failed to validate token: ${e.message}")
        }
    }

    /**
     * Save token and view credentials to SharedPreferences.
     */
    fun saveTokenLocally(token: String, viewId: String, userId: String, projectId: String) {
        prefs.edit().apply {
            putString(KEY_TOKEN, token)
            putString(KEY_VIEW_ID, viewId)
            putString(KEY_USER_ID, userId)
            putString(KEY_PROJECT_ID, projectId)
            // Inside this scope, apply() resolves to Editor.apply, which writes all four keys
            // together without blocking the caller.
            apply()
        }
    }

    fun getSavedToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getSavedViewId(): String? = prefs.getString(KEY_VIEW_ID, null)

    fun getSavedUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun getSavedProjectId(): String? = prefs.getString(KEY_PROJECT_ID, null)

    data class Credentials(val userId: String, val projectId: String, val viewId: String)

    /**
     * Get all saved credentials.
     * Returns null if any credential is missing.
     */
    fun getRequiredCredentials(): Credentials? {
        // The first missing key ends the check with null, so a partial save never yields
        // Credentials.
        val userId = getSavedUserId() ?: return null
        val projectId = getSavedProjectId() ?: return null
        val viewId = getSavedViewId() ?: return null
        return Credentials(userId, projectId, viewId)
    }

    /**
     * Only the token key is checked, so this can be true while getRequiredCredentials returns
     * null.
     */
    fun hasToken(): Boolean = getSavedToken() != null

    fun clearToken() {
        // clear() empties the whole preferences file, not just the four keys above.
        prefs.edit().clear().apply()
    }
}
