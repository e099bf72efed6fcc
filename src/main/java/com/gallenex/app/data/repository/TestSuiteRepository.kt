/*
 * Keeps one test-suite command in a Firestore view document at
 * users/{userId}/projects/{projectId}/views/{viewId}, nested under commands.testSuite, and uploads
 * test photos to Firebase Storage. Each call reads the ids from TokenRepository, so a missing id
 * stops the call. observeTestSuiteCommands streams the parsed command to collectors. The suspend
 * writers change status, per-step results and error through dotted field paths, which leaves the
 * other fields under commands untouched. Every suspend method returns a Result and logs failures
 * instead of throwing.
 */
package com.gallenex.app.data.repository

import android.net.Uri
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.gallenex.app.data.model.TestSuiteCommand
import com.gallenex.app.data.model.TestSuiteResult
import com.gallenex.app.data.model.TestSuiteStatus
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

// ============================================================================
// Repository de Test Suite para Master Lapse
// ============================================================================

@Singleton
class TestSuiteRepository @Inject constructor(
    private val tokenRepository: TokenRepository,
    private val storage: FirebaseStorage,
    private val firestore: FirebaseFirestore
) {
    /**
     * Log tag shared by every message this repository writes.
     */
    companion object {
        private const val TAG = "TestSuite"
    }

    /**
     * Observes changes to the test suite state.
     */
    fun observeTestSuiteCommands(): Flow<TestSuiteCommand?> = callbackFlow {
        // The ids are read once, when collection starts, so a later token change does not move
        // this listener to another document.
        val userId = tokenRepository.getSavedUserId()
        val projectId = tokenRepository.getSavedProjectId()
        val viewId = tokenRepository.getSavedViewId()

        // With any id missing, collectors get a single null and then the flow completes, without a
        // listener being attached.
        if (userId == null || projectId == null || viewId == null) {
            trySend(null)
            close()
            return@callbackFlow
        }

        val docRef = firestore
            .collection("users/$userId/projects/$projectId/views")
            .document(viewId)

        // A listener error is sent as null and the flow is not closed, so collectors cannot tell
        // an error from an absent command.
        val listener = docRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "Listener error: ${error.message}")
                trySend(null)
                return@addSnapshotListener
            }

            // If either commands or testSuite is missing or is not a map, the snapshot is sent as
            // null.
            val data = snapshot?.data?.get("commands") as? Map<*, *>
            val testSuiteData = data?.get("testSuite") as? Map<*, *>

            if (testSuiteData == null) {
                trySend(null)
                return@addSnapshotListener
            }

            try {
                // Entries that are not maps are dropped, so positions can shift. For example, a
                // stored list [map, "x", map] yields two results, and the second one came from
                // stored index 2.
                val results = (testSuiteData["results"] as? List<*>)?.mapNotNull { item ->
                    (item as? Map<*, *>)?.let { parseResult(it) }
                } ?: emptyList()

                // Missing fields fall back to defaults: requestedAt becomes the current time,
                // status becomes "pending", currentStep becomes 0 and totalSteps becomes 6. Step
                // counts must arrive as Long, so a Double value also falls back to its default.
                val command = TestSuiteCommand(
                    requestedAt = testSuiteData["requestedAt"] as? Timestamp
                        ?: Timestamp.now(),
                    status = TestSuiteStatus.fromString(testSuiteData["status"] as? String ?: "pending"),
                    currentStep = (testSuiteData["currentStep"] as? Long)?.toInt() ?: 0,
                    totalSteps = (testSuiteData["totalSteps"] as? Long)?.toInt() ?: 6,
                    results = results,
                    error = testSuiteData["error"] as? String
                )
                trySend(command)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing test suite command", e)
                trySend(null)
            }
        }

        // Suspends until the collector cancels, then removes the Firestore listener so it does not
        // outlive the flow.
        awaitClose { listener.remove() }
    }

    /**
     * Never fails on missing or wrong-typed fields, because each one falls back to a default.
     * Integer fields accept only Long. evCompensation and reciprocityFactor accept any Number.
     * reciprocityFactor defaults to 1.0f and both modes default to "off".
     */
    private fun parseResult(data: Map<*, *>): TestSuiteResult {
        return TestSuiteResult(
            mode = data["mode"] as? String ?: "",
            status = data["status"] as? String ?: "pending",
            url = data["url"] as? String,
            capturedAt = data["capturedAt"] as? Timestamp,
            error = data["error"] as? String,
            iso = (data["iso"] as? Long)?.toInt() ?: 0,
            shutterSpeed = data["shutterSpeed"] as? String ?: "",
            aperture = data["aperture"] as? String ?: "",
            evCompensation = (data["evCompensation"] as? Number)?.toDouble() ?: 0.0,
            hdrMode = data["hdrMode"] as? String ?: "off",
            lnrMode = data["lnrMode"] as? String ?: "off",
            lnrApplied = data["lnrApplied"] as? Boolean ?: false,
            reciprocityCompensationApplied = data["reciprocityCompensationApplied"] as? Boolean ?: false,
            reciprocityFactor = (data["reciprocityFactor"] as? Number)?.toFloat() ?: 1.0f,
            shutterCapped = data["shutterCapped"] as? Boolean ?: false,
            hdrFrameCount = (data["hdrFrameCount"] as? Long)?.toInt() ?: 0,
            shadowFusionEvOffset = (data["shadowFusionEvOffset"] as? Long)?.toInt() ?: 0,
            shadowFusionFallback = data["shadowFusionFallback"] as? Boolean ?: false,
            measuredIso = (data["measuredIso"] as? Long)?.toInt() ?: 0,
            measuredShutterSpeed = data["measuredShutterSpeed"] as? String ?: "",
            width = (data["width"] as? Long)?.toInt() ?: 0,
            height = (data["height"] as? Long)?.toInt() ?: 0
        )
    }

    /**
     * Updates the test suite status.
     */
    suspend fun updateStatus(status: TestSuiteStatus, currentStep: Int = 0): Result<Unit> {
        return try {
            val ref = getViewRef() ?: return Result.failure(Exception("No active token"))
            // Status and step are written in one update. Calling without currentStep therefore
            // sets the step back to 0.
            ref.update(
                hashMapOf<String, Any>(
                    "commands.testSuite.status" to status.toString(),
                    "commands.testSuite.currentStep" to currentStep
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update status", e)
            Result.failure(e)
        }
    }

    /**
     * Updates the result of one step.
     */
    suspend fun updateResult(stepIndex: Int, result: TestSuiteResult): Result<Unit> {
        return try {
            // The list is read first and written back whole, because a single element of a
            // Firestore array cannot be updated by a dotted path.
            val ref = getViewRef() ?: return Result.failure(Exception("No active token"))
            
            // Get the current results
            val snapshot = ref.get().await()
            val testSuiteData = (snapshot.data?.get("commands") as? Map<*, *>)
                ?.get("testSuite") as? Map<*, *>
            
            // A missing or non-list results field starts an empty list. Existing entries are kept
            // as stored, without parsing.
            val currentResults = (testSuiteData?.get("results") as? List<*>)
                ?.toMutableList() ?: mutableListOf()
            
            // Ensure list has enough elements
            while (currentResults.size <= stepIndex) {
                // Pads the list with placeholders up to stepIndex. For example, with one stored
                // entry and stepIndex 3, entries are added at indexes 1, 2 and 3, and index 3 is
                // then replaced. A negative stepIndex throws an exception, which is returned as a
                // failure.
                currentResults.add(mapOf("mode" to "", "status" to "pending"))
            }
            
            // Update the specific result
            currentResults[stepIndex] = result.toMap()
            
            // currentStep is set to the index just written, so it follows the latest updated step.
            ref.update(
                hashMapOf<String, Any>(
                    "commands.testSuite.results" to currentResults,
                    "commands.testSuite.currentStep" to stepIndex
                )
            ).await()
            
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update result at step $stepIndex", e)
            Result.failure(e)
        }
    }

    /**
     * Uploads a test photo to Storage.
     */
    suspend fun uploadPhoto(photoFile: File, mode: String): Result<String> {
        return try {
            // An upload needs only userId and viewId, because projectId is not part of the Storage
            // path.
            val userId = tokenRepository.getSavedUserId() 
                ?: return Result.failure(Exception("No active token"))
            val viewId = tokenRepository.getSavedViewId() 
                ?: return Result.failure(Exception("No active token"))

            if (!photoFile.exists()) {
                return Result.failure(Exception("Photo file not found"))
            }

            // The name depends only on mode, so uploading the same mode again overwrites the same
            // object.
            val fileName = "test_suite_$mode.jpg"
            val storagePath = "$userId/$viewId/test/$fileName"

            Log.d(TAG, "Uploading $mode to: $storagePath (${photoFile.length()} bytes)")

            val storageRef = storage.reference.child(storagePath)

            // Wait with a 60 second timeout
            val uploadTask = withTimeout(60_000) {
                // The upload is cancelled if it takes longer than 60 seconds. The timeout then
                // lands in the TimeoutCancellationException catch below.
                storageRef.putFile(Uri.fromFile(photoFile)).await()
            }

            // Get the URL with a timeout
            val downloadUrl = withTimeout(10_000) {
                // The URL is fetched from the reference in the upload snapshot, with its own
                // 10-second limit.
                uploadTask.storage.downloadUrl.await().toString()
            }

            Log.d(TAG, "Upload completed for $mode")
            Result.success(downloadUrl)

        } catch (e: TimeoutCancellationException) {
            // This catch must come before the generic one, because TimeoutCancellationException is
            // itself an Exception and would otherwise be caught there.
            Log.e(TAG, "Upload timeout for $mode", e)
            Result.failure(Exception("Upload timeout after 60s"))
        } catch (e: Exception) {
            Log.e(TAG, "Upload failed for $mode", e)
            Result.failure(e)
        }
    }

    /**
     * Updates the test suite error.
     */
    suspend fun updateError(errorMessage: String): Result<Unit> {
        return try {
            val ref = getViewRef() ?: return Result.failure(Exception("No active token"))
            // Error status and message are written together, so readers never see ERROR without
            // its message.
            ref.update(
                hashMapOf<String, Any>(
                    "commands.testSuite.status" to TestSuiteStatus.ERROR.toString(),
                    "commands.testSuite.error" to errorMessage
                )
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update error", e)
            Result.failure(e)
        }
    }

    /**
     * Marks a test suite left in pending or running as error.
     */
    suspend fun resetPendingTestSuite(): Result<Unit> {
        return try {
            // Unlike the other writers, a missing token counts as success, because there is
            // nothing to reset.
            val ref = getViewRef() ?: return Result.success(Unit) // No token = nothing to reset
            val snapshot = ref.get().await()
            val testSuiteData = (snapshot.data?.get("commands") as? Map<*, *>)
                ?.get("testSuite") as? Map<*, *>
            
            val status = testSuiteData?.get("status") as? String
            // Status is compared as a raw string. Any other value, or a missing testSuite, leaves
            // the document unchanged.
            if (status == "pending" || status == "running") {
                Log.w(TAG, "Resetting stale test suite (was: $status)")
                ref.update(
                    hashMapOf<String, Any>(
                        "commands.testSuite.status" to TestSuiteStatus.ERROR.toString(),
                        "commands.testSuite.error" to "Service restarted during test"
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reset pending test suite", e)
            Result.failure(e)
        }
    }

    /**
     * Builds the same path as observeTestSuiteCommands. It returns null as soon as any id is
     * missing.
     */
    private fun getViewRef(): DocumentReference? {
        val userId = tokenRepository.getSavedUserId() ?: return null
        val projectId = tokenRepository.getSavedProjectId() ?: return null
        val viewId = tokenRepository.getSavedViewId() ?: return null

        return firestore
            .collection("users/$userId/projects/$projectId/views")
            .document(viewId)
    }
}
