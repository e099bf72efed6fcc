/*
 * Reads and writes the Firestore documents for a single view, resolving the user, project and view
 * ids through tokenRepository each time a method runs. Timer settings live in
 * timerTemplates/{viewId}, while config, androidStatus and commands live in the nested
 * users/projects/views document. The observe methods wrap snapshot listeners in callbackFlow and
 * emit null when an id is missing, the listener reports an error or parsing fails. Writers use
 * update with dotted field paths, so only the named nested fields change, and they report errors
 * as Result.failure instead of throwing.
 */
package com.gallenex.app.data.repository

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.gallenex.app.data.model.BandwidthTestCommand
import com.gallenex.app.data.model.BandwidthTestResult
import com.gallenex.app.data.model.CapturingStatus
import com.gallenex.app.data.model.DeviceStatus
import com.gallenex.app.data.model.RestartCommand
import com.gallenex.app.data.model.TimerSettings
import com.gallenex.app.data.model.ViewConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Repository for accessing timer settings from Firestore.
 * 
 * Uses separate documents:
 * - users/{userId}/projects/{projectId}/views/{viewId}: view config, androidStatus, commands
 * - timerTemplates/{viewId}: timer settings (enabled, interval, ...)
 */
@Singleton
class TimerRepository @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val tokenRepository: TokenRepository
) {
    companion object {
        private const val TAG = "TimerRepository"
    }
    
    /**
     * Observe timer settings for the current view from timerTemplates collection.
     */
    fun observeTimerSettings(): Flow<TimerSettings?> = callbackFlow {
        // The id is read once, when collection starts, so a view id saved later takes effect only
        // when the flow is collected again.
        val viewId = tokenRepository.getSavedViewId()
        
        // With no view id the flow emits a single null and completes. close() must run before the
        // return, because callbackFlow throws if its block ends while the channel is still open
        // and awaitClose was never reached.
        if (viewId == null) {
            Log.w(TAG, "No view ID saved, cannot observe timer settings")
            trySend(null)
            close()
            return@callbackFlow
        }

        val docRef = firestore
            .collection("timerTemplates")
            .document(viewId)
        
        // Firestore calls this listener once with the current state and then again after every
        // change to the document.
        val listener = docRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "Error listening to timer settings", error)
                trySend(null)
                return@addSnapshotListener
            }
            
            // A document that is missing is treated differently from an error: it yields default
            // TimerSettings(), whereas errors and parse failures yield null.
            if (snapshot != null && snapshot.exists()) {
                try {
                    // toObject can itself return null, and that null is emitted unchanged.
                    val settings = snapshot.toObject(TimerSettings::class.java)
                    Log.d(TAG, "Timer settings updated: enabled=${settings?.enabled}, interval=${settings?.interval}")
                    trySend(settings)
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing timer settings", e)
                    trySend(null)
                }
            } else {
                // No settings document - use defaults
                Log.d(TAG, "No timer settings found, using defaults")
                trySend(TimerSettings())
            }
        }

        // awaitClose suspends until the collector cancels, and then removes the listener so
        // Firestore stops pushing updates.
        awaitClose {
            Log.d(TAG, "Removing timer settings listener")
            listener.remove()
        }
    }

    /**
     * Observe view configuration from Firestore.
     */
    fun observeViewConfig(): Flow<ViewConfig?> = callbackFlow {
        val userId = tokenRepository.getSavedUserId()
        val projectId = tokenRepository.getSavedProjectId()
        val viewId = tokenRepository.getSavedViewId()
        
        // All three ids are needed to build the nested document path, so any one of them missing
        // ends the flow after a single null.
        if (userId == null || projectId == null || viewId == null) {
            Log.w(TAG, "Missing credentials, cannot observe view config")
            trySend(null)
            close()
            return@callbackFlow
        }

        val docRef = firestore
            .collection("users")
            .document(userId)
            .collection("projects")
            .document(projectId)
            .collection("views")
            .document(viewId)
        
        val listener = docRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "Error listening to view config", error)
                trySend(null)
                return@addSnapshotListener
            }
            
            if (snapshot != null && snapshot.exists()) {
                try {
                    val config = snapshot.toObject(ViewConfig::class.java)
                    Log.d(TAG, "View config updated: capturing=${config?.capturing}")
                    trySend(config)
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing view config", e)
                    trySend(null)
                }
            } else {
                // Unlike observeTimerSettings, a missing view document produces null rather than a
                // default object.
                Log.w(TAG, "View config document not found")
                trySend(null)
            }
        }

        awaitClose {
            Log.d(TAG, "Removing view config listener")
            listener.remove()
        }
    }

    /**
     * Update device status in the view document.
     */
    suspend fun updateAndroidStatus(
        capturingEnabled: Boolean,
        capturingReason: String?,
        lastCaptureAt: com.google.firebase.Timestamp?,
        captureOrigin: com.google.firebase.Timestamp?,
        deviceStatus: DeviceStatus?
    ): Result<Unit> {
        // Everything runs inside try, so Firestore and await failures come back as Result.failure.
        // The early return for missing ids is also a failure, with its own message.
        return try {
            val userId = tokenRepository.getSavedUserId()
            val projectId = tokenRepository.getSavedProjectId()
            val viewId = tokenRepository.getSavedViewId()

            if (userId == null || projectId == null || viewId == null) {
                return Result.failure(Exception("Missing credentials"))
            }

            // This object is written as a nested map under androidStatus.capturing and replaces
            // whatever map was there before.
            val capturingStatus = CapturingStatus(
                enabled = capturingEnabled,
                reason = capturingReason,
                lastCaptureAt = lastCaptureAt,
                captureOrigin = captureOrigin
            )

            // The dotted keys replace only lastSeen, capturing and device, which leaves
            // androidStatus.fcmToken and androidStatus.bandwidthTest as they are. lastSeen uses
            // the device clock, while the other writers use server timestamps. A null deviceStatus
            // writes an explicit null. update fails if the view document does not exist.
            firestore
                .collection("users").document(userId)
                .collection("projects").document(projectId)
                .collection("views").document(viewId)
                .update(
                    mapOf(
                        "androidStatus.lastSeen" to com.google.firebase.Timestamp.now(),
                        "androidStatus.capturing" to capturingStatus,
                        "androidStatus.device" to deviceStatus
                    )
                )
                .await()

            Log.d(TAG, "Android status updated: capturing=$capturingEnabled, reason=$capturingReason")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update Android status", e)
            Result.failure(e)
        }
    }

    /**
     * Clear androidStatus from the view document (used during unpairing).
     */
    suspend fun clearAndroidStatus(): Result<Unit> {
        val userId = tokenRepository.getSavedUserId()
        val projectId = tokenRepository.getSavedProjectId()
        val viewId = tokenRepository.getSavedViewId()

        if (userId == null || projectId == null || viewId == null) {
            Log.w(TAG, "Cannot clear Android status: missing credentials")
            return Result.failure(Exception("Missing credentials"))
        }

        // Delegates so that both entry points share one delete path. The overload below takes its
        // ids directly instead of reading the saved ones.
        return clearAndroidStatusWithCredentials(userId, projectId, viewId)
    }

    /**
     * Clear androidStatus from the view document with explicit credentials.
     */
    suspend fun clearAndroidStatusWithCredentials(
        userId: String,
        projectId: String,
        viewId: String
    ): Result<Unit> {
        return try {
            // FieldValue.delete() removes the whole androidStatus map, including fcmToken and
            // bandwidthTest written by the other methods. Nothing under commands is touched.
            firestore
                .collection("users")
                .document(userId)
                .collection("projects")
                .document(projectId)
                .collection("views")
                .document(viewId)
                .update("androidStatus", FieldValue.delete())
                .await()
            
            Log.i(TAG, "Android status cleared (device unpaired)")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear Android status", e)
            Result.failure(e)
        }
    }

    /**
     * Get timer settings (one-time fetch).
     */
    suspend fun getTimerSettings(): TimerSettings? {
        return try {
            // A missing view id returns null, which is the same value a fetch failure returns. A
            // missing document returns defaults instead, matching observeTimerSettings.
            val viewId = tokenRepository.getSavedViewId() ?: return null
            
            val snapshot = firestore
                .collection("timerTemplates")
                .document(viewId)
                .get()
                .await()
            
            if (snapshot.exists()) {
                snapshot.toObject(TimerSettings::class.java)
            } else {
                TimerSettings()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch timer settings", e)
            null
        }
    }

    /**
     * Get view configuration (one-time fetch).
     */
    suspend fun getViewConfig(): ViewConfig? {
        return try {
            // The elvis returns exit from inside try and give null without any log entry.
            val userId = tokenRepository.getSavedUserId() ?: return null
            val projectId = tokenRepository.getSavedProjectId() ?: return null
            val viewId = tokenRepository.getSavedViewId() ?: return null
            
            val snapshot = firestore
                .collection("users")
                .document(userId)
                .collection("projects")
                .document(projectId)
                .collection("views")
                .document(viewId)
                .get()
                .await()
            
            if (snapshot.exists()) {
                // toObject may also yield null. Callers get null for a missing id, a missing
                // document or an error alike.
                snapshot.toObject(ViewConfig::class.java)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch view config", e)
            null
        }
    }

    /**
     * Update the FCM token in the view document.
     */
    suspend fun updateFcmToken(token: String?): Result<Unit> {
        return try {
            val userId = tokenRepository.getSavedUserId()
            val projectId = tokenRepository.getSavedProjectId()
            val viewId = tokenRepository.getSavedViewId()

            if (userId == null || projectId == null || viewId == null) {
                return Result.failure(Exception("Missing credentials"))
            }

            // A null token writes an explicit null under androidStatus.fcmToken rather than
            // removing the field. fcmTokenUpdatedAt is filled in by the server when the write is
            // applied.
            firestore
                .collection("users").document(userId)
                .collection("projects").document(projectId)
                .collection("views").document(viewId)
                .update(
                    mapOf(
                        "androidStatus.fcmToken" to token,
                        "androidStatus.fcmTokenUpdatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()

            Log.i(TAG, "FCM token updated in Firestore")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update FCM token", e)
            Result.failure(e)
        }
    }

    /**
     * Observe restart command from Firestore.
     * Listens to commands.restart field in the view document.
     */
    fun observeRestartCommand(): Flow<RestartCommand?> = callbackFlow {
        val userId = tokenRepository.getSavedUserId()
        val projectId = tokenRepository.getSavedProjectId()
        val viewId = tokenRepository.getSavedViewId()
        
        // Unlike the other observers, this path does not log before emitting null and closing.
        if (userId == null || projectId == null || viewId == null) {
            trySend(null)
            close()
            return@callbackFlow
        }
        
        // The slash-separated collection path names the same document that the chained
        // collection/document calls build elsewhere.
        val docRef = firestore.collection("users/$userId/projects/$projectId/views")
            .document(viewId)
        
        val listener = docRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "Error listening to restart command: ${error.message}")
                trySend(null)
                return@addSnapshotListener
            }
            
            // snapshot.data is null when the document is missing, so the whole chain collapses to
            // null and null is emitted.
            val data = snapshot?.data
            // The as? casts turn a field of unexpected type into null instead of throwing, so a
            // malformed commands entry looks the same as an absent one.
            val commands = data?.get("commands") as? Map<*, *>
            val restartCommand = commands?.get("restart") as? Map<*, *>
            
            if (restartCommand != null) {
                // Parse the restart command using RestartCommand data class
                // If requestedAt is missing, use the current time
                try {
                    // Missing fields are filled in with defaults. For example, {status: "done"}
                    // with no requestedAt becomes RestartCommand(requestedAt = now, status =
                    // "done"). Every snapshot of the view document emits again, including ones
                    // caused by androidStatus writes, so collectors see the same command
                    // repeatedly, and it carries a fresh time whenever requestedAt is absent.
                    val command = RestartCommand(
                        requestedAt = (restartCommand["requestedAt"] as? com.google.firebase.Timestamp) 
                            ?: com.google.firebase.Timestamp.now(),
                        status = (restartCommand["status"] as? String) ?: "pending"
                    )
                    Log.d(TAG, "Restart command: status=${command.status}")
                    trySend(command)
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing restart command", e)
                    trySend(null)
                }
            } else {
                trySend(null)
            }
        }
        
        awaitClose { listener.remove() }
    }

    /**
     * Update the status of the restart command.
     */
    suspend fun updateRestartCommandStatus(status: String): Result<Unit> {
        return try {
            val userId = tokenRepository.getSavedUserId() ?: return Result.failure(Exception("No user ID"))
            val projectId = tokenRepository.getSavedProjectId() ?: return Result.failure(Exception("No project ID"))
            val viewId = tokenRepository.getSavedViewId() ?: return Result.failure(Exception("No view ID"))
            
            // Writes only status and updatedAt inside commands.restart and keeps requestedAt, so
            // the next snapshot re-emits the command with the new status.
            firestore.collection("users/$userId/projects/$projectId/views")
                .document(viewId)
                .update(
                    mapOf(
                        "commands.restart.status" to status,
                        "commands.restart.updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()
            
            Log.i(TAG, "Restart command status updated to: $status")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update restart command status", e)
            Result.failure(e)
        }
    }

    /**
     * Observe bandwidth test command from Firestore.
     * Listens to commands.bandwidthTest field in the view document.
     */
    fun observeBandwidthTestCommand(): Flow<BandwidthTestCommand?> = callbackFlow {
        val userId = tokenRepository.getSavedUserId()
        val projectId = tokenRepository.getSavedProjectId()
        val viewId = tokenRepository.getSavedViewId()

        if (userId == null || projectId == null || viewId == null) {
            trySend(null)
            close()
            return@callbackFlow
        }

        val docRef = firestore.collection("users/$userId/projects/$projectId/views")
            .document(viewId)

        // This state belongs to one collection of the flow and lives in the listener closure. It
        // starts as null, so a command already present is emitted once each time the flow is
        // collected.
        var lastRequestedAt: Timestamp? = null

        val listener = docRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "Error listening to bandwidth test command: ${error.message}")
                trySend(null)
                return@addSnapshotListener
            }

            val data = snapshot?.data
            val commands = data?.get("commands") as? Map<*, *>
            val testCommand = commands?.get("bandwidthTest") as? Map<*, *>

            // Unlike the restart observer, snapshots without a bandwidthTest entry emit nothing,
            // and so do entries whose requestedAt is missing or not a Timestamp.
            if (testCommand != null) {
                try {
                    val requestedAt = testCommand["requestedAt"] as? Timestamp

                    // Ignore stale commands (same timestamp as the last one we processed)
                    if (requestedAt != null && requestedAt != lastRequestedAt) {
                        lastRequestedAt = requestedAt
                        val command = BandwidthTestCommand(requestedAt = requestedAt)
                        Log.d(TAG, "Bandwidth test command received: requestedAt=$requestedAt")
                        trySend(command)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing bandwidth test command", e)
                    trySend(null)
                }
            }
        }

        awaitClose { listener.remove() }
    }

    /**
     * Update the bandwidth test result in Firestore.
     * Writes to androidStatus.bandwidthTest.
     *
     * @param result The test results including sustainability and recommended interval
     */
    suspend fun updateBandwidthTestResult(result: BandwidthTestResult): Result<Unit> {
        return try {
            val userId = tokenRepository.getSavedUserId()
                ?: return Result.failure(Exception("No user ID"))
            val projectId = tokenRepository.getSavedProjectId()
                ?: return Result.failure(Exception("No project ID"))
            val viewId = tokenRepository.getSavedViewId()
                ?: return Result.failure(Exception("No view ID"))

            // The result object is serialized as a whole and replaces the entire
            // androidStatus.bandwidthTest value, without merging into it. Other androidStatus
            // fields are untouched, and the write fails if the view document is missing.
            firestore.collection("users/$userId/projects/$projectId/views")
                .document(viewId)
                .update("androidStatus.bandwidthTest", result)
                .await()

            // The log reads sustainable, uploadTimeMs and recommendedIntervalSeconds from the
            // result only for diagnostics. The stored value is the whole object.
            Log.i(TAG, "Bandwidth test result updated: sustainable=${result.sustainable}, " +
                    "uploadTime=${result.uploadTimeMs}ms, recommended=${result.recommendedIntervalSeconds}s")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update bandwidth test result", e)
            Result.failure(e)
        }
    }
}
