package com.gallenex.app.upload

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask as FirebaseUploadTask
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Manages photo uploads with queue, retry, and offline detection.
 */
@Singleton
class UploadQueueManager @Inject constructor(
    private val context: Context,
    private val photoDao: PhotoDao,
    private val firebaseAuth: FirebaseAuth,
    private val firebaseStorage: FirebaseStorage,
    private val networkObserver: NetworkConnectivityObserver
) {

    /**
     * A queued upload.
     */
    data class UploadTask(
        val metadata: PhotoMetadata,
        val uri: Uri? = null,
        val storagePath: String? = null,
        val wifiOnly: Boolean = true
    )

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the network collectors and
     * the delayed re-queues.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * An unlimited channel means send never suspends, however many photos are queued.
     */
    private val uploadChannel = Channel<UploadTask>(Channel.UNLIMITED)
    private val isProcessing = AtomicBoolean(false)

    private var pendingCount = 0
    private var failedCount = 0
    private var uploadingCount = 0

    private val _stats = MutableStateFlow(
        UploadQueueStats(
            pendingCount = 0,
            failedCount = 0,
            uploadingCount = 0,
            isOnline = false
        )
    )
    val stats: StateFlow<UploadQueueStats> = _stats.asStateFlow()

    /**
     * Refresh stats whenever the network state changes.
     */
    fun start() {
        scope.launch {
            // collect does not return while the observer keeps emitting, so this coroutine lives
            // as long as the scope.
            networkObserver.isOnline.collect { online ->
                Log.d(TAG, "Network state changed in stats: online=$online")
                updateStats()
            }
        }
    }
    
    /**
     * Initialize upload queue from database and start processing.
     */
    suspend fun initialize() {
        // getAndSet lets only the first call through. Later calls return without reloading or
        // re-enqueuing pending photos.
        if (isProcessing.getAndSet(true)) {
            Log.d(TAG, "Upload queue already initialized")
            return
        }
        
        Log.d(TAG, "Initializing upload queue from database")
        
        // Count pending photos
        val pending = photoDao.getByUploadStatus(UploadStatus.PENDING)
        pendingCount = pending.size
        
        Log.d(TAG, "Found $pendingCount pending photos")
        
        // Launch upload processor
        launchUploadProcessor()
        
        // Add all pending to upload queue
        pending.forEach { photo ->
            uploadChannel.send(
                UploadTask(
                    metadata = photo,
                    wifiOnly = true // TODO: Get from SharedPreferences
                )
            )
        }
        
        updateStats()
    }

    private fun launchUploadProcessor() {
        scope.launch {
            monitorNetworkAndUpdateService()
        }
    }
    
    /**
     * Add photo to upload queue.
     */
    suspend fun queuePhoto(uri: Uri, isPro: Boolean, wifiOnly: Boolean = true) {
        Log.d(TAG, "Queuing photo for upload: $uri")
        
        // Create PhotoMetadata entry in database
        val metadata = PhotoMetadata(
            metadataId = java.util.UUID.randomUUID().toString()
            // TODO: Populate remaining fields from uri
        )
        
        photoDao.insert(metadata)
        pendingCount++
        updateStats()
        
        // Send to upload channel
        uploadChannel.send(UploadTask(metadata = metadata, wifiOnly = wifiOnly))
    }
    
    /**
     * Monitor network connectivity and manage foreground service accordingly.
     */
    private suspend fun monitorNetworkAndUpdateService() {
        networkObserver.isOnline.collect { online ->
            Log.d(TAG, "Network state changed: online=$online")
            updateStats()
            
            // The service is started only when coming online with queued work. Going offline stops
            // it whether or not work is queued.
            if (online && !uploadChannel.isEmpty) {
                // Start foreground service when coming online and have pending uploads
                UploadForegroundService.startUploadService(context)
            } else if (!online) {
                // Stop foreground service when going offline
                UploadForegroundService.stopUploadService(context)
            }
        }
    }

    /**
     * Uploads a file, resuming once the upload task succeeds, fails or is cancelled.
     */
    private suspend fun uploadFileWithTimeout(uploadTask: FirebaseUploadTask, file: File) {
        var progressPercent = 0
        var lastBytesTransferred = 0L
        var lastProgressTime = System.currentTimeMillis()

        coroutineScope {
            // Bridges the Firebase listeners into a suspend call. Every resume is guarded by
            // isActive, so only the first terminal event (success, failure or cancel) resumes the
            // coroutine.
            suspendCancellableCoroutine<Unit> { continuation ->
                uploadTask.addOnProgressListener { snapshot ->
                    val now = System.currentTimeMillis()
                    val bytesTransferred = snapshot.bytesTransferred
                    val totalBytes = snapshot.totalByteCount
                    // Integer percent, for example 512000 of 2048000 bytes gives 25. A zero or
                    // unknown total reports 0 instead of dividing by zero.
                    val percent = if (totalBytes > 0L) (100 * bytesTransferred / totalBytes).toInt() else 0
                    // Log in 10% steps
                    if (percent >= progressPercent + 10) {
                        // Rounds down to a multiple of ten, so 37 is stored as 30 and the next log
                        // line needs at least 40.
                        progressPercent = percent / 10 * 10
                        Log.d(
                            TAG,
                            "Upload progress: $progressPercent% (${bytesTransferred / 1024L} KB / ${totalBytes / 1024L} KB)"
                        )
                    }
                    // Cancel the upload if no bytes have moved for a minute
                    if (bytesTransferred > lastBytesTransferred) {
                        lastBytesTransferred = bytesTransferred
                        lastProgressTime = now
                    } else if (now - lastProgressTime > 60000L) {
                        Log.w(TAG, "Upload stalled for 60s, cancelling")
                        uploadTask.cancel()
                    }
                }.addOnSuccessListener {
                    Log.d(TAG, "Upload completed: ${file.name}")
                    if (continuation.isActive) {
                        continuation.resume(Unit) { }
                    }
                }.addOnFailureListener { e ->
                    Log.e(TAG, "Upload failed: ${file.name}", e)
                    if (continuation.isActive) {
                        continuation.resumeWithException(e)
                    }
                }.addOnCanceledListener {
                    Log.w(TAG, "Upload cancelled: ${file.name}")
                    if (continuation.isActive) {
                        // A CancellationException makes the caller's coroutine treat a stalled
                        // upload as cancellation rather than as an ordinary failure.
                        continuation.resumeWithException(CancellationException("Upload cancelled due to stall"))
                    }
                }

                // Cancelling the coroutine also cancels the Firebase task. Its cancel listener
                // then fires, but the continuation is no longer active, so it does not resume a
                // second time.
                continuation.invokeOnCancellation { uploadTask.cancel() }
            }
        }
    }

    /**
     * Re-queue a task with updated metadata after the given delay.
     */
    private fun handleUploadError(task: UploadTask, updatedMetadata: PhotoMetadata, delayMs: Long) {
        scope.launch {
            // The task goes back into the channel only after the delay. The metadata passed in
            // replaces the task's previous metadata.
            delay(delayMs)
            if (!networkObserver.isOnline.value) {
                uploadChannel.send(task.copy(metadata = updatedMetadata))
                pendingCount++
                updateStats()
            } else {
                uploadChannel.send(task.copy(metadata = updatedMetadata))
                pendingCount++
                updateStats()
            }
        }
    }
    
    /**
     * Mark photo as uploaded.
     */
    suspend fun markAsUploaded(metadataId: String) {
        photoDao.markAsUploaded(metadataId)
        // Each call lowers pending by one, so it should be called once per photo that was counted
        // as pending.
        pendingCount--
        updateStats()
        Log.d(TAG, "Photo uploaded: $metadataId")
    }
    
    /**
     * Mark photo as failed.
     */
    suspend fun markAsFailed(metadataId: String, errorMessage: String) {
        // An unknown id returns early, leaving the counters and the database unchanged.
        val photo = photoDao.getById(metadataId) ?: return
        photoDao.update(
            photo.copy(
                uploadStatus = UploadStatus.FAILED,
                uploadError = errorMessage,
                retryCount = photo.retryCount + 1,
                lastRetryAt = System.currentTimeMillis()
            )
        )
        // One FAILED transition moves one photo from pending to failed in the in-memory counts.
        failedCount++
        pendingCount--
        updateStats()
        Log.e(TAG, "Photo upload failed: $metadataId - $errorMessage")
    }
    
    /**
     * Get upload statistics.
     */
    suspend fun getStats(): UploadQueueStats {
        // Overwrites the in-memory counters with database counts, resyncing them with the stored
        // upload statuses.
        pendingCount = photoDao.getPendingUploads()
        failedCount = photoDao.getFailedUploads()
        uploadingCount = photoDao.getByUploadStatus(UploadStatus.UPLOADING).size
        
        return UploadQueueStats(
            pendingCount = pendingCount,
            failedCount = failedCount,
            uploadingCount = uploadingCount,
            isOnline = true // TODO: Detect connectivity
        )
    }
    
    /**
     * Retry failed uploads.
     */
    suspend fun retryFailedUploads() {
        val failed = photoDao.getByUploadStatus(UploadStatus.FAILED)
        Log.d(TAG, "Retrying ${failed.size} failed uploads")
        
        failed.forEach { photo ->
            photoDao.update(
                photo.copy(
                    uploadStatus = UploadStatus.PENDING,
                    uploadError = null
                )
            )
            uploadChannel.send(UploadTask(metadata = photo))
        }
        
        failedCount = 0
        // Every failed photo becomes pending again, so failed resets to zero and pending grows by
        // the same number.
        pendingCount += failed.size
        updateStats()
    }

    private fun updateStats() {
        // Publishes a fresh snapshot of the counters. StateFlow drops it if it equals the current
        // value, so collectors see only real changes.
        _stats.value = UploadQueueStats(
            pendingCount = pendingCount,
            failedCount = failedCount,
            uploadingCount = uploadingCount,
            isOnline = networkObserver.isOnline.value
        )
    }

    companion object {
        private const val TAG = "UploadQueueManager"
    }
}

/**
 * Upload strategy enum.
 */
enum class UploadStrategy {
    DIRECT,
    CHUNKED
}

/**
 * File chunk for large file uploads.
 */
data class FileChunk(
    val index: Int,
    val data: ByteArray,
    val totalSize: Int
)

/**
 * Upload metadata.
 */
data class UploadMetadata(
    val userId: String,
    val timeSlot: Int,
    val shardNumber: Int,
    val isPro: Boolean
)
