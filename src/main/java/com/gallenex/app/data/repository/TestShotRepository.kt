/*
 * Connects a remote test-shot request, stored on a Firestore view document, with the device that
 * captures and uploads the photo. Each operation builds the same document path,
 * users/{userId}/projects/{projectId}/views/{viewId}, from ids saved in TokenRepository, and reads
 * or writes the nested commands.testShot map. A caller collects commands from the flow, can report
 * progress through phase updates, uploads the JPEG to Storage and builds metadata from manual
 * exposure or EXIF. It then writes either the completed state, with URL and metadata, or the error
 * state. A reset routine turns a status left at PENDING into an error after a restart.
 */
package com.gallenex.app.data.repository

import android.net.Uri
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.gallenex.app.camera.ManualExposure
import com.gallenex.app.data.model.CameraSettings
import com.gallenex.app.data.model.TestShotCommand
import com.gallenex.app.data.model.TestShotMetadata
import com.gallenex.app.data.model.TestShotStatus
import com.gallenex.app.util.ExifUtils
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

/**
 * Holds no mutable state of its own. Command state lives in Firestore and the ids live in
 * TokenRepository, so callers need no ordering beyond having saved those ids first.
 */
@Singleton
class TestShotRepository @Inject constructor(
    private val tokenRepository: TokenRepository,
    private val storage: FirebaseStorage,
    private val firestore: FirebaseFirestore
) {

    /**
     * Observe test shot commands using Firestore snapshot listener
     */
    fun observeTestShotCommands(): Flow<TestShotCommand?> = callbackFlow {
        // The ids are read once, when collection starts. If the saved ids change later, the
        // listener keeps watching the old document until the flow is collected again.
        val userId = tokenRepository.getSavedUserId()
        val projectId = tokenRepository.getSavedProjectId()
        val viewId = tokenRepository.getSavedViewId()

        // With any id missing, collectors receive a single null and then the flow completes,
        // instead of waiting forever.
        if (userId == null || projectId == null || viewId == null) {
            trySend(null)
            close()
            return@callbackFlow
        }

        val viewRef = firestore.collection("users/$userId/projects/$projectId/views")
            .document(viewId)

        Log.d("TestShot", "Setting up listener for: users/$userId/projects/$projectId/views/$viewId")

        // trySend does not suspend, and its result is ignored here, so an emission that does not
        // fit in the callbackFlow buffer is dropped.
        val listener = viewRef.addSnapshotListener { snapshot, error ->
            Log.d("TestShot", "Snapshot listener triggered")
            // A listener error emits null but does not close the flow, so collectors cannot tell
            // an error from an absent command.
            if (error != null) {
                Log.e("TestShot", "Listener error: ${error.message}")
                trySend(null)
                return@addSnapshotListener
            }

            val data = snapshot?.data
            Log.d("TestShot", "Snapshot data: $data")
            // Safe casts turn a missing or wrongly typed commands or testShot entry into null
            // rather than an exception, which yields a null emission.
            val commands = data?.get("commands") as? Map<*, *>
            val testShotData = commands?.get("testShot") as? Map<*, *>
            Log.d("TestShot", "TestShot command data: $testShotData")

            if (testShotData == null) {
                trySend(null)
                return@addSnapshotListener
            }

            try {
                // A missing requestedAt is replaced with the current time, so the value can differ
                // between snapshots of the same command. A missing status is parsed as "pending".
                val requestedAt = testShotData["requestedAt"] as? Timestamp ?: Timestamp.now()
                val status = TestShotStatus.fromString(testShotData["status"] as? String ?: "pending")
                val url = testShotData["url"] as? String
                val capturedAt = testShotData["capturedAt"] as? Timestamp
                val error = testShotData["error"] as? String

                val metadataMap = testShotData["metadata"] as? Map<*, *>
                // Metadata is built only when the map exists. iso is accepted only as a Long, so a
                // value stored as a double falls back to 0, while evCompensation accepts any
                // Number.
                val metadata = metadataMap?.let {
                    TestShotMetadata(
                        camera = it["camera"] as? String ?: "unknown",
                        iso = (it["iso"] as? Long)?.toInt() ?: 0,
                        shutterSpeed = it["shutterSpeed"] as? String ?: "0",
                        aperture = it["aperture"] as? String ?: "f/0",
                        evCompensation = (it["evCompensation"] as? Number)?.toDouble() ?: 0.0,
                        hdrMode = it["hdrMode"] as? String ?: "off",
                        focusMode = it["focusMode"] as? String ?: "auto"
                    )
                }

                // Arguments are positional, so their order must match the TestShotCommand
                // constructor.
                trySend(TestShotCommand(requestedAt, status, url, capturedAt, error, metadata))
            } catch (e: Exception) {
                // Any parsing failure is reported as a null command, just like the error and empty
                // cases above.
                trySend(null)
            }
        }

        // Keeps the producer suspended until the collector cancels, then unregisters the snapshot
        // listener so it does not outlive the flow.
        awaitClose {
            listener.remove()
        }
    }

    /**
     * Upload test shot photo to storage
     * Path: {userId}/{viewId}/test/test_shot.jpg
     */
    suspend fun uploadTestShot(photoFile: File): Result<String> {
        return try {
            val userId = tokenRepository.getSavedUserId()
                ?: return Result.failure(Exception("No active token"))
            val viewId = tokenRepository.getSavedViewId()
                ?: return Result.failure(Exception("No active token"))

            // Check if file exists
            if (!photoFile.exists()) {
                Log.e("TestShot", "Photo file does not exist: ${photoFile.absolutePath}")
                return Result.failure(Exception("Photo file not found"))
            }

            Log.d("TestShot", "Photo file exists: ${photoFile.length()} bytes")
            // The fixed file name means each upload for a view replaces the previous test shot
            // object at the same path.
            val storagePath = "$userId/$viewId/test/test_shot.jpg"
            Log.d("TestShot", "Uploading to path: $storagePath")

            val storageRef = storage.reference.child(storagePath)
            val uri = Uri.fromFile(photoFile)

            Log.d("TestShot", "Starting putFile...")
            // putFile is bounded to 60 seconds. When the limit is exceeded, withTimeout throws
            // TimeoutCancellationException, which is handled by the first catch below.
            val uploadTask = withTimeout(60_000) {
                storageRef.putFile(uri).await()
            }

            Log.d("TestShot", "Upload completed successfully")

            // Get download URL
            Log.d("TestShot", "Getting download URL...")
            val downloadUrl = withTimeout(10_000) {
                // uploadTask.storage is the reference that was just written. The URL lookup gets
                // its own 10-second limit.
                uploadTask.storage.downloadUrl.await()
            }

            Log.d("TestShot", "Download URL: $downloadUrl")

            Result.success(downloadUrl.toString())
        } catch (e: TimeoutCancellationException) {
            // This catch must come before the general one, because TimeoutCancellationException is
            // itself an Exception and would otherwise be caught there.
            Log.e("TestShot", "Upload timeout", e)
            Result.failure(Exception("Upload timeout after 60s"))
        } catch (e: Exception) {
            Log.e("TestShot", "Upload failed", e)
            Result.failure(e)
        }
    }

    /**
     * Update command to "completed" with URL and metadata
     */
    suspend fun updateTestShotCompleted(
        url: String,
        metadata: TestShotMetadata
    ): Result<Unit> {
        return try {
            val userId = tokenRepository.getSavedUserId()
                ?: return Result.failure(Exception("No active token"))
            val projectId = tokenRepository.getSavedProjectId()
                ?: return Result.failure(Exception("No active token"))
            val viewId = tokenRepository.getSavedViewId()
                ?: return Result.failure(Exception("No active token"))

            val viewRef = firestore.collection("users/$userId/projects/$projectId/views")
                .document(viewId)

            // Skip the update if the command is already completed
            val viewDoc = viewRef.get().await()
            // The current status is read so that a repeated completion does not overwrite
            // capturedAt and the metadata of a shot already marked done. The read and the later
            // update are two separate requests.
            val data = viewDoc.data
            val commands = data?.get("commands") as? Map<*, *>
            val testShotData = commands?.get("testShot") as? Map<*, *>
            val currentStatus = testShotData?.get("status") as? String

            // The comparison relies on TestShotStatus.toString producing the same text that is
            // stored in the document.
            if (currentStatus == TestShotStatus.COMPLETED.toString()) {
                Log.d("TestShot", "Command already COMPLETED, skipping update")
                return Result.success(Unit)
            }

            // Dotted keys update single nested fields, so siblings such as requestedAt survive.
            // The metadata map, however, is replaced as a whole. FieldValue.delete removes the
            // error and phase fields so the document shows no stale failure.
            val updates = hashMapOf<String, Any>(
                "commands.testShot.status" to TestShotStatus.COMPLETED.toString(),
                "commands.testShot.url" to url,
                "commands.testShot.capturedAt" to Timestamp.now(),
                "commands.testShot.metadata" to hashMapOf(
                    "camera" to metadata.camera,
                    "iso" to metadata.iso,
                    "shutterSpeed" to metadata.shutterSpeed,
                    "aperture" to metadata.aperture,
                    "evCompensation" to metadata.evCompensation,
                    "hdrMode" to metadata.hdrMode,
                    "focusMode" to metadata.focusMode
                ),
                // Clear error and phase fields
                "commands.testShot.errorCode" to FieldValue.delete(),
                "commands.testShot.error" to FieldValue.delete(),
                "commands.testShot.phase" to FieldValue.delete()
            )

            Log.d("TestShot", "Updating command to COMPLETED with URL: $url")
            // Firestore update fails on a document that does not exist. That failure is caught and
            // returned as Result.failure.
            viewRef.update(updates).await()
            Log.d("TestShot", "Command updated successfully")

            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("TestShot", "Failed to update command", e)
            Result.failure(e)
        }
    }

    /**
     * Update command to "error" with error code and message
     */
    suspend fun updateTestShotError(errorCode: String, errorMessage: String): Result<Unit> {
        return try {
            val userId = tokenRepository.getSavedUserId()
                ?: return Result.failure(Exception("No active token"))
            val projectId = tokenRepository.getSavedProjectId()
                ?: return Result.failure(Exception("No active token"))
            val viewId = tokenRepository.getSavedViewId()
                ?: return Result.failure(Exception("No active token"))

            val viewRef = firestore.collection("users/$userId/projects/$projectId/views")
                .document(viewId)

            // Mirrors the completed update: the error fields are set and url, capturedAt and
            // metadata are removed, so after either write the command holds one outcome, not both.
            // No status check is made, so this can overwrite a completed command.
            val updates = hashMapOf<String, Any>(
                "commands.testShot.status" to TestShotStatus.ERROR.toString(),
                "commands.testShot.errorCode" to errorCode,
                "commands.testShot.error" to errorMessage,
                // Clear success fields and phase
                "commands.testShot.url" to FieldValue.delete(),
                "commands.testShot.capturedAt" to FieldValue.delete(),
                "commands.testShot.metadata" to FieldValue.delete(),
                "commands.testShot.phase" to FieldValue.delete()
            )

            Log.d("TestShot", "Updating error: code=$errorCode, message=$errorMessage")
            viewRef.update(updates).await()

            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("TestShot", "Failed to update error", e)
            Result.failure(e)
        }
    }

    /**
     * Update the test shot command's phase
     */
    suspend fun updateTestShotPhase(phase: String): Result<Unit> {
        return try {
            val userId = tokenRepository.getSavedUserId()
                ?: return Result.failure(Exception("No active token"))
            val projectId = tokenRepository.getSavedProjectId()
                ?: return Result.failure(Exception("No active token"))
            val viewId = tokenRepository.getSavedViewId()
                ?: return Result.failure(Exception("No active token"))

            val viewRef = firestore.collection("users/$userId/projects/$projectId/views")
                .document(viewId)

            // Only phase is written. Both the completed and the error updates delete phase, so it
            // is present only while a shot is in progress.
            val updates = hashMapOf<String, Any>(
                "commands.testShot.phase" to phase
            )

            Log.d("TestShot", "Updating phase to: $phase")
            viewRef.update(updates).await()

            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("TestShot", "Failed to update phase", e)
            Result.failure(e)
        }
    }

    /**
     * Extract metadata from photo file
     * Uses manual exposure values if in manual mode, otherwise extracts EXIF
     */
    fun extractMetadata(
        photoFile: File,
        cameraName: String,
        settings: CameraSettings? = null,
        manualExposure: ManualExposure? = null
    ): TestShotMetadata {
        // If manual exposure values provided, use them directly
        if (manualExposure != null) {
            // Manual values skip EXIF entirely. The aperture gets an "f/" prefix, so an aperture
            // of 1.8 becomes "f/1.8". With settings null, evCompensation is 0.0, hdrMode is "off"
            // and focusMode is "auto".
            return TestShotMetadata(
                camera = cameraName,
                iso = manualExposure.iso,
                shutterSpeed = manualExposure.shutterSpeedString,
                aperture = "f/${manualExposure.aperture}",
                evCompensation = settings?.evCompensation?.toDouble() ?: 0.0,
                hdrMode = settings?.hdrMode ?: "off",
                focusMode = settings?.focusMode ?: "auto"
            )
        }

        // For auto mode, extract from EXIF
        val exifData = ExifUtils.extract(photoFile)

        // EXIF values are only used when a positive ISO was read
        val hasValidExif = exifData != null && exifData.iso > 0
        // If EXIF could not be read or reports an ISO of 0, all three exposure fields fall back to
        // placeholders, even when a shutter speed or aperture was read. The !! holds because
        // hasValidExif is true only when exifData is non-null.
        return TestShotMetadata(
            camera = cameraName,
            iso = if (hasValidExif) exifData!!.iso else 0,
            shutterSpeed = if (hasValidExif) exifData!!.shutterSpeed else "unknown",
            aperture = if (hasValidExif) exifData!!.aperture else "f/unknown",
            evCompensation = settings?.evCompensation?.toDouble() ?: 0.0,
            hdrMode = settings?.hdrMode ?: "off",
            focusMode = settings?.focusMode ?: "auto"
        )
    }

    /**
     * Reset pending test shot on service restart
     */
    suspend fun resetPendingTestShot(): Result<Unit> {
        return try {
            // Unlike the other writers, missing ids count as success here, since there is no
            // document whose command could be stuck.
            val userId = tokenRepository.getSavedUserId() ?: return Result.success(Unit)
            val projectId = tokenRepository.getSavedProjectId() ?: return Result.success(Unit)
            val viewId = tokenRepository.getSavedViewId() ?: return Result.success(Unit)

            val viewRef = firestore.collection("users/$userId/projects/$projectId/views")
                .document(viewId)

            val viewDoc = viewRef.get().await()
            val data = viewDoc.data
            val commands = data?.get("commands") as? Map<*, *>
            val testShotData = commands?.get("testShot") as? Map<*, *>
            val status = testShotData?.get("status") as? String

            // Only PENDING is reset. Commands in any other status, including ones that have a
            // phase, are left untouched.
            if (status == TestShotStatus.PENDING.toString()) {
                Log.i("TestShot", "Found pending test shot on restart, resetting to ERROR")
                // Applies the same clearing as updateTestShotError, with the fixed code
                // SERVICE_RESTART, so observers see an ordinary error state.
                viewRef.update(hashMapOf(
                    "commands.testShot.status" to TestShotStatus.ERROR.toString(),
                    "commands.testShot.errorCode" to "SERVICE_RESTART",
                    "commands.testShot.error" to "Test shot cancelled due to service restart",
                    "commands.testShot.url" to FieldValue.delete(),
                    "commands.testShot.capturedAt" to FieldValue.delete(),
                    "commands.testShot.metadata" to FieldValue.delete(),
                    "commands.testShot.phase" to FieldValue.delete()
                )).await()
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("TestShot", "Failed to reset pending test shot", e)
            Result.failure(e)
        }
    }
}
