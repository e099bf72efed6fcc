package com.gallenex.app.data.repository

import android.net.Uri
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.gallenex.app.data.model.CameraSettings
import com.gallenex.app.util.ExifUtils
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

@Singleton
class PhotoRepository @Inject constructor(
    private val tokenRepository: TokenRepository,
    private val storage: FirebaseStorage,
    private val firestore: FirebaseFirestore
) {
    companion object {
        private const val TAG = "PhotoRepository"
        private const val MAX_RETRIES = 3
        private const val INITIAL_RETRY_DELAY_MS = 500L
    }

    /**
     * Records a photo's metadata in Firestore.
     * The photo is expected in Storage at: {userId}/{viewId}/original/{photoId}.jpg
     *
     * Retries with exponential backoff.
     *
     * @param photoId Unique identifier for the photo (used as document ID)
     * @param downloadUrl Full Firebase Storage download URL for the photo
     * @param capturedAtMillis When the photo was captured (milliseconds epoch)
     */
    suspend fun recordPhotoUpload(
        viewId: String,
        photoId: String,
        downloadUrl: String,
        rawUrl: String? = null,
        rawStoragePath: String? = null,
        capturedAtMillis: Long,
        photoFile: File? = null,  // Optional file for EXIF extraction
        cameraSettings: CameraSettings? = null
    ): Result<Unit> {
        // Both IDs come from the saved token; either one missing fails at once without retrying or
        // touching Firestore.
        val userId = tokenRepository.getSavedUserId()
        if (userId == null) {
            Log.e(TAG, "recordPhotoUpload: No userId")
            return Result.failure(Exception("No active token"))
        }
        val projectId = tokenRepository.getSavedProjectId()
        if (projectId == null) {
            Log.e(TAG, "recordPhotoUpload: No projectId")
            return Result.failure(Exception("No active token"))
        }
        
        // Built from the saved userId and the caller's viewId, so it only names the real Storage
        // object if the upload used this same layout; nothing here checks that the file exists.
        val storagePath = "$userId/$viewId/original/$photoId.jpg"
        
        // Convert capturedAtMillis to Firestore Timestamp
        val capturedAtTimestamp = Timestamp(capturedAtMillis / 1000, ((capturedAtMillis % 1000) * 1000000).toInt())
        
        // Extract EXIF data if file provided
        val exifData: HashMap<String, Any>? = photoFile?.let { extractExifData(it) }
        
        val photoData = hashMapOf<String, Any>(
            "userId" to userId,
            "viewId" to viewId,
            "projectId" to projectId,
            "storagePath" to storagePath,
            "downloadUrl" to downloadUrl,
            "capturedAt" to capturedAtTimestamp,
            "uploadedAt" to FieldValue.serverTimestamp(),
            "type" to "automated",  // Automated capture
            "status" to "uploaded"
        )
        
        // Add camera settings if provided
        cameraSettings?.let { settings ->
            photoData["settings"] = hashMapOf<String, Any>(
                "camera" to settings.lens,
                "focusMode" to settings.focusMode,
                "evCompensation" to settings.evCompensation,
                "hdrMode" to settings.hdrMode
            )
        }
        
        // Add EXIF metadata if extracted
        exifData?.let {
            photoData["exif"] = it
        }

        // Add RAW URL if provided
        if (rawUrl != null) {
            photoData["rawUrl"] = rawUrl
            if (rawStoragePath != null) {
                photoData["rawStoragePath"] = rawStoragePath
            }
        }
        
        Log.d(TAG, "Recording photo in Firestore: $photoId for view $viewId, capturedAt: $capturedAtMillis, hasSettings: ${cameraSettings != null}, hasExif: ${exifData != null}, hasRaw: ${rawUrl != null}")
        
        // Retry loop with exponential backoff
        var lastException: Exception? = null
        var currentDelay = INITIAL_RETRY_DELAY_MS
        
        // Three attempts with waits of 500 ms, then 1000 ms between them, about 1.5 s of backoff
        // in total; no wait follows the last failure.
        for (attempt in 1..MAX_RETRIES) {
            try {
                // Merge with the photoId as document ID makes a retry overwrite the same document
                // instead of adding a duplicate, and keeps any fields it does not set.
                firestore.collection("photos")
                    .document(photoId)
                    .set(photoData, SetOptions.merge())
                    .await()

                Log.d(TAG, "Photo recorded successfully: $photoId (attempt $attempt)")
                
                // Update lastCaptureAt in the view document
                updateLastCaptureAt(userId, projectId, viewId, capturedAtTimestamp)
                
                return Result.success(Unit)
            } catch (e: Exception) {
                lastException = e
                Log.w(TAG, "recordPhotoUpload attempt $attempt failed: ${e.message}")
                
                if (attempt < MAX_RETRIES) {
                    Log.d(TAG, "Retrying in ${currentDelay}ms...")
                    delay(currentDelay)
                    currentDelay *= 2 // Exponential backoff
                }
            }
        }
        
        Log.e(TAG, "Failed to record photo after $MAX_RETRIES attempts: ${lastException?.message}", lastException)
        // lastException is always set after the loop, so the fallback exception is never used in
        // practice.
        return Result.failure(lastException ?: Exception("Unknown error"))
    }
    
    /**
     * Updates the lastCaptureAt field in the view document.
     * Failure is non-critical - the photo is already recorded.
     */
    private suspend fun updateLastCaptureAt(userId: String, projectId: String, viewId: String, timestamp: Timestamp) {
        try {
            // update, unlike set, fails if the view document does not exist; that failure is only
            // logged.
            firestore.collection("users")
                .document(userId)
                .collection("projects")
                .document(projectId)
                .collection("views")
                .document(viewId)
                .update("androidStatus.capturing.lastCaptureAt", timestamp)
                .await()
            Log.d(TAG, "lastCaptureAt updated successfully")
        } catch (e: Exception) {
            // Non-critical - photo is already recorded
            Log.w(TAG, "Failed to update lastCaptureAt (non-critical): ${e.message}")
        }
    }

    /**
     * Uploads a photo to Firebase Storage and records it in Firestore.
     * Full path: {userId}/{viewId}/original/{photoId}.jpg
     * Uses the saved token data (userId, viewId, projectId).
     */
    suspend fun uploadPhoto(photoUri: Uri): Result<String> {
        // Unlike recordPhotoUpload, this makes a single attempt with no retry, and viewId comes
        // from the token, not from the caller.
        return try {
            val userId = tokenRepository.getSavedUserId()
                ?: return Result.failure(Exception("No active token - please authenticate"))
            val viewId = tokenRepository.getSavedViewId()
                ?: return Result.failure(Exception("No active token - please authenticate"))
            val projectId = tokenRepository.getSavedProjectId()
                ?: return Result.failure(Exception("No active token - please authenticate"))

            // A fresh random ID per call means repeating the same Uri creates a second Storage
            // object and a second document.
            val photoId = UUID.randomUUID().toString()
            val fileName = "$photoId.jpg"
            val storagePath = "$userId/$viewId/original/$fileName"

            // Upload to Storage
            val storageRef = storage.reference.child(storagePath)
            val uploadTask = storageRef.putFile(photoUri).await()
            // If the Firestore write below fails, the uploaded file stays in Storage with no
            // document pointing to it.
            val downloadUrl = uploadTask.storage.downloadUrl.await().toString()

            // Record in Firestore with view/project references
            val photoData = hashMapOf(
                "userId" to userId,
                "viewId" to viewId,
                "projectId" to projectId,
                "storagePath" to storagePath,
                "downloadUrl" to downloadUrl,
                "capturedAt" to FieldValue.serverTimestamp(),
                "uploadedAt" to FieldValue.serverTimestamp(),
                "type" to "manual",  // User-uploaded photo
                "status" to "uploaded"
            )

            firestore.collection("photos")
                .document(photoId)
                .set(photoData, SetOptions.merge())
                .await()

            Result.success(downloadUrl)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Extracts EXIF metadata from a photo file.
     * Returns a map for merging into the Firestore document.
     */
    private fun extractExifData(photoFile: File): HashMap<String, Any>? {
        // No EXIF data leaves the whole "exif" field out of the document rather than writing empty
        // values.
        val data = ExifUtils.extract(photoFile) ?: return null
        Log.d(TAG, "Extracted EXIF: ISO=${data.iso}, shutter=${data.shutterSpeed}, WB=${data.whiteBalance}, ${data.width}x${data.height}")
        return hashMapOf(
            "iso" to data.iso,
            "shutterSpeed" to data.shutterSpeed,
            "whiteBalance" to data.whiteBalance,
            "width" to data.width,
            "height" to data.height
        )
    }
}
