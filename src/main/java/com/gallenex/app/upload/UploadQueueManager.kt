/*
 * Keeps captured photos in a disk-backed queue and uploads them one at a time, so work survives
 * crashes and restarts. enqueue and retryFailed write a JSON metadata file beside the images and
 * send an UploadTask into an unbounded channel, and start also reloads leftover pending files into
 * that channel. processQueue takes tasks in order, waits while the upload block, the quota block
 * or the offline state holds, then runs processUpload: thumbnails, original JPEG, thumbnails and
 * RAW through R2UploadService, then a Firestore record and a confirm call. A failure re-queues the
 * task at once, re-queues it after a backoff delay, or moves its files to a failed directory, and
 * counters go out through StateFlows.
 */
package com.gallenex.app.upload

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.gallenex.app.data.model.CameraSettings
import com.gallenex.app.data.repository.PhotoRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

/**
 * Manager for the upload queue.
 *
 * Handles:
 * - Reading queued JPEGs + metadata on startup (crash recovery)
 * - Processing uploads in order
 * - Retry with exponential backoff
 * - Error classification (retry vs permanently fail)
 * - Network awareness (pause when offline)
 * - Quota handling (pause on quota exceeded)
 * - Upload timeout based on file size
 */
class UploadQueueManager(
    private val context: Context,
    private val storage: FirebaseStorage,
    private val photoRepository: PhotoRepository,
    private val r2UploadService: R2UploadService = R2UploadService()
) {
    companion object {
        private const val TAG = "UploadQueueManager"
        /**
         * Subdirectory of the app's internal files dir that holds the JPEG, any RAW file and the
         * JSON metadata of every photo not yet uploaded; rebuildQueueFromDisk scans it for *.json
         * on start.
         */
        private const val DIR_PENDING = "photos_pending"
        /**
         * Holds the files of permanently failed uploads until retryFailed moves them back; the
         * number of JSON files here is what failedCount reports.
         */
        private const val DIR_FAILED = "photos_failed"
        /**
         * Extra wait after polling finds the network back, before the held task is uploaded.
         */
        private const val NETWORK_RESUME_DELAY_MS = 5000L
        private const val QUOTA_CHECK_INTERVAL_MS = 60000L
        /**
         * Polling interval of processQueue's wait loop while isUploadBlocked is set; quota and
         * offline waits use the intervals beside it.
         */
        private const val BLOCKED_CHECK_INTERVAL_MS = 10000L
        private const val OFFLINE_CHECK_INTERVAL_MS = 30000L

        // File size-based timeout constants
        private const val UPLOAD_MIN_TIMEOUT_MS = 30_000L      // 30 seconds minimum
        private const val UPLOAD_MAX_TIMEOUT_MS = 30 * 60_000L // 30 minutes maximum
        private const val UPLOAD_STALL_TIMEOUT_MS = 60_000L    // 1 minute without progress = stalled
        private const val UPLOAD_TIMEOUT_MS_PER_MB = 60_000L   // 1 minute per MB minimum expected speed

        // Retry constants
        private const val INITIAL_RETRY_DELAY_MS = 1000L
        /**
         * Cap for calculateRetryDelay; the doubling first passes it at retryCount 10 (1000 ms ×
         * 512 = 512000 ms), so every later retry waits 300000 ms.
         */
        private const val MAX_RETRY_DELAY_MS = 5 * 60 * 1000L  // 5 minutes

        // Known RAW file extensions and their MIME types
        private val RAW_MIME_TYPES = mapOf(
            "dng" to "image/x-adobe-dng",
            "cr2" to "image/x-canon-cr2",
            "cr3" to "image/x-canon-cr3",
            "crw" to "image/x-canon-crw",
            "nef" to "image/x-nikon-nef",
            "nrw" to "image/x-nikon-nrw",
            "arw" to "image/x-sony-arw",
            "orf" to "image/x-olympus-orf",
            "rw2" to "image/x-panasonic-rw2",
            "raf" to "image/x-fuji-raf",
            "pef" to "image/x-pentax-pef",
            "srw" to "image/x-samsung-srw"
        )

        /**
         * Returns the appropriate MIME type for a RAW file based on its extension.
         */
        fun getRawMimeType(file: File): String {
            // The extension is lowercased first, so "IMG.DNG" and "img.dng" give the same type,
            // and an unknown or missing extension falls back to the generic binary type.
            return RAW_MIME_TYPES[file.extension.lowercase()] ?: "application/octet-stream"
        }
    }

    // Directories
    private val pendingDir: File by lazy {
        // The directory is created on first access and mkdirs is a no-op when it already exists.
        File(context.filesDir, DIR_PENDING).also { it.mkdirs() }
    }
    private val failedDir: File by lazy {
        File(context.filesDir, DIR_FAILED).also { it.mkdirs() }
    }

    // State
    private val networkObserver = NetworkObserver(context)
    /**
     * SupervisorJob keeps a failing child, such as a delayed retry re-send, from cancelling the
     * processor or the other coroutines in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * With unlimited capacity, trySend in enqueue never fails for lack of room and send never
     * suspends; this channel is the only path from enqueue, recovery, retryFailed and the error
     * handler to processQueue.
     */
    private val uploadChannel = Channel<UploadTask>(Channel.UNLIMITED)

    /**
     * Starts with nothing pending and online assumed true until the network observer reports.
     */
    private val _stats = MutableStateFlow(QueueStats(0, 0, null, 0, 0, true, false))
    val stats: StateFlow<QueueStats> = _stats
    /**
     * Mirrors the count of JSON files in the failed directory rather than totalFailed, so it also
     * covers failures left from earlier runs.
     */
    private val _failedCount = MutableStateFlow(0)
    val failedCount: StateFlow<Int> = _failedCount

    // Upload completion metrics events (SharedFlow for fire-and-forget emission)
    data class UploadMetrics(
        val photoId: String,
        val uploadTimeMs: Long,
        val fileSizeBytes: Long,
        val isTestUpload: Boolean
    )
    /**
     * With no replay and one buffer slot, tryEmit never suspends; an event is dropped when nobody
     * collects, and tryEmit returns false when a slow collector leaves the slot full.
     */
    private val _uploadCompletions = MutableSharedFlow<UploadMetrics>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val uploadCompletions: SharedFlow<UploadMetrics> = _uploadCompletions

    /**
     * start checks this job's isActive so that a second call does not launch a second consumer on
     * the same channel.
     */
    private var processingJob: Job? = null
    private var currentTask: UploadTask? = null
    /**
     * Number of tasks sent into the channel but not yet received by processQueue; each send adds
     * one and each receive removes one, so the task being uploaded is not counted.
     */
    private var pendingCount = 0
    private var totalUploaded = 0
    private var totalFailed = 0
    /**
     * Written by setUploadBlocked and setQuotaBlocked from any thread and read by processQueue's
     * wait loops, hence Volatile.
     */
    @Volatile private var isUploadBlocked = false
    @Volatile private var isQuotaBlocked = false

    /**
     * Snapshot published through stats; isPaused is true when offline or when either block flag is
     * set.
     */
    data class QueueStats(
        val pendingCount: Int,
        val failedCount: Int,
        val processingPhotoId: String?,
        val totalUploaded: Int,
        val totalFailed: Int,
        val isOnline: Boolean,
        val isPaused: Boolean,
        val isQuotaBlocked: Boolean = false
    )

    /**
     * One photo's files plus metadata; a retry copies it with new metadata, and isTestUpload skips
     * the Firestore record and confirm call, while recovered and re-queued tasks are always built
     * with false.
     */
    data class UploadTask(
        val metadata: PhotoMetadata,
        val jpegFile: File,
        val rawFile: File?,
        val isTestUpload: Boolean = false
    )

    /**
     * Starts the observer, a collector that copies online state into stats, disk recovery and the
     * processor as separate coroutines, so recovered tasks and new enqueues reach the channel in
     * whatever order they are sent.
     */
    fun start() {
        if (processingJob?.isActive == true) {
            Log.d(TAG, "Queue processor already running")
            return
        }

        Log.i(TAG, "Starting upload queue processor")

        networkObserver.start()
        scope.launch {
            networkObserver.isOnline.collect { online ->
                _stats.value = _stats.value.copy(isOnline = online)
            }
        }

        scope.launch {
            rebuildQueueFromDisk()
        }

        /**
         * Runs before recovery has finished, so pendingCount in stats can still rise when
         * rebuildQueueFromDisk later calls updateStats.
         */
        updateFailedCount()
        updateStats()

        processingJob = scope.launch {
            processQueue()
        }
    }

    /**
     * Only the processor and the observer are stopped; tasks still buffered in the channel stay
     * there and a later start consumes them.
     */
    fun stop() {
        Log.i(TAG, "Stopping upload queue processor")
        processingJob?.cancel()
        processingJob = null
        networkObserver.stop()
    }

    /**
     * After a restart, rebuildQueueFromDisk only recovers a photo whose JPEG sits in this
     * directory as <photoId>.jpg.
     */
    fun getPhotoPendingDir(): File = pendingDir

    /**
     * Metadata is written before the task is sent, so a crash after this point leaves a JSON file
     * that rebuildQueueFromDisk picks up; if writing it fails, both image files are deleted and
     * false is returned.
     */
    fun enqueue(
        userId: String,
        viewId: String,
        photoId: String,
        jpegFile: File,
        rawFile: File?,
        capturedAtMillis: Long,
        cameraSettings: CameraSettings,
        isTestUpload: Boolean = false
    ): Boolean {
        val metadata = PhotoMetadata(
            userId = userId,
            viewId = viewId,
            photoId = photoId,
            capturedAtMillis = capturedAtMillis,
            cameraSettings = cameraSettings,
            hasDng = rawFile != null
        )

        val metadataFile = metadata.saveToFile(pendingDir)
        if (metadataFile == null) {
            Log.e(TAG, "Failed to save metadata for $photoId, cleaning up")
            jpegFile.delete()
            rawFile?.delete()
            return false
        }

        val task = UploadTask(metadata, jpegFile, rawFile, isTestUpload)
        // trySend on an unlimited channel only fails when the channel is closed.
        val sent = uploadChannel.trySend(task)

        // On this path the metadata file already written stays in the pending directory.
        if (sent.isFailure) {
            Log.e(TAG, "Failed to enqueue upload: $photoId")
            return false
        }

        pendingCount++
        updateStats()

        Log.d(TAG, "Enqueued upload: $photoId (queue size: $pendingCount)")
        return true
    }

    fun getStats(): QueueStats {
        return QueueStats(
            pendingCount = pendingCount,
            failedCount = _failedCount.value,
            processingPhotoId = currentTask?.metadata?.photoId,
            totalUploaded = totalUploaded,
            totalFailed = totalFailed,
            isOnline = networkObserver.isOnline.value,
            isPaused = !networkObserver.isOnline.value || isUploadBlocked || isQuotaBlocked,
            isQuotaBlocked = isQuotaBlocked
        )
    }

    /**
     * Acts only on a change, so repeated calls neither log nor emit; clearing the flag lets
     * processQueue leave its wait loop within one 10 s poll.
     */
    fun setUploadBlocked(blocked: Boolean) {
        if (isUploadBlocked != blocked) {
            isUploadBlocked = blocked
            if (blocked) {
                Log.w(TAG, "Upload BLOCKED - photos will accumulate locally until limit is increased")
            } else {
                Log.i(TAG, "Upload UNBLOCKED - resuming upload of queued photos")
            }
            updateStats()
        }
    }

    fun isBlocked(): Boolean = isUploadBlocked

    /**
     * Also set to true by handleUploadError on a quota error; this class never sets it back to
     * false, so the queue resumes only when a caller passes false, and then within one 60 s poll.
     */
    fun setQuotaBlocked(blocked: Boolean) {
        if (isQuotaBlocked != blocked) {
            isQuotaBlocked = blocked
            if (blocked) {
                Log.w(TAG, "Upload QUOTA BLOCKED - photos will accumulate locally until storage is freed")
            } else {
                Log.i(TAG, "Upload QUOTA UNBLOCKED - resuming upload of queued photos")
            }
            updateStats()
        }
    }

    fun isQuotaExceeded(): Boolean = isQuotaBlocked

    /**
     * Moves each failed photo's JPEG and any RAW back to the pending directory, writes metadata
     * with retryCount 0 there, deletes the failed JSON and sends a new task; returns how many were
     * re-queued, or 0 when the directory cannot be listed.
     */
    suspend fun retryFailed(): Int {
        val failedFiles = failedDir.listFiles { file -> file.extension == "json" } ?: return 0
        var requeued = 0

        for (metadataFile in failedFiles) {
            try {
                // A JSON file that cannot be parsed is skipped and stays in the failed directory.
                val metadata = PhotoMetadata.fromFile(metadataFile) ?: continue
                val jpegFile = File(failedDir, "${metadata.photoId}.jpg")
                // The RAW file is found by probing each known extension in map order, and the
                // first file that exists is used.
                val rawFile = if (metadata.hasDng) findRawFile(failedDir, metadata.photoId) else null

                if (!jpegFile.exists()) {
                    Log.w(TAG, "JPEG not found for failed photo ${metadata.photoId}, cleaning up metadata")
                    // Deleting the metadata removes this photo from the failed count for good.
                    metadataFile.delete()
                    continue
                }

                val pendingJpeg = File(pendingDir, jpegFile.name)
                val pendingRaw = if (rawFile != null) File(pendingDir, rawFile.name) else null

                jpegFile.renameTo(pendingJpeg)
                if (rawFile != null && pendingRaw != null) {
                    rawFile.renameTo(pendingRaw)
                }

                // Resetting retryCount restarts the backoff at 1 s for this photo.
                val resetMetadata = metadata.copy(
                    retryCount = 0,
                    failedPermanently = false,
                    lastError = null
                )
                // Metadata is saved to the pending directory before the send, so a crash from here
                // on still leaves a recoverable pending entry.
                resetMetadata.saveToFile(pendingDir)
                metadataFile.delete()

                val task = UploadTask(
                    metadata = resetMetadata,
                    jpegFile = pendingJpeg,
                    rawFile = pendingRaw,
                    isTestUpload = false
                )
                uploadChannel.send(task)
                pendingCount++
                requeued++

                Log.d(TAG, "Re-queued failed photo: ${metadata.photoId}")

            } catch (e: Exception) {
                Log.e(TAG, "Failed to retry photo from ${metadataFile.name}", e)
            }
        }

        if (requeued > 0) {
            Log.i(TAG, "Re-queued $requeued failed photos for retry")
            // Both stat updates run once after the loop and only when something was re-queued.
            updateFailedCount()
            updateStats()
        }

        return requeued
    }

    /**
     * Re-sends every pending photo found on disk; listFiles gives no guaranteed order, so
     * recovered uploads need not run in capture order.
     */
    private suspend fun rebuildQueueFromDisk() {
        val metadataFiles = pendingDir.listFiles { file -> file.extension == "json" } ?: return

        if (metadataFiles.isEmpty()) {
            Log.d(TAG, "No pending uploads to recover")
            return
        }

        Log.i(TAG, "Recovering ${metadataFiles.size} pending uploads from disk")

        for (metadataFile in metadataFiles) {
            try {
                val metadata = PhotoMetadata.fromFile(metadataFile) ?: continue
                val jpegFile = File(pendingDir, "${metadata.photoId}.jpg")
                val rawFile = if (metadata.hasDng) findRawFile(pendingDir, metadata.photoId) else null

                if (!jpegFile.exists()) {
                    Log.w(TAG, "JPEG not found for pending photo ${metadata.photoId}, cleaning up")
                    metadataFile.delete()
                    // A pending entry without its JPEG is treated as an orphan: its metadata and
                    // any RAW file are deleted.
                    rawFile?.delete()
                    continue
                }

                val task = UploadTask(
                    metadata = metadata,
                    jpegFile = jpegFile,
                    rawFile = rawFile,
                    isTestUpload = false
                )
                uploadChannel.send(task)
                pendingCount++

                Log.d(TAG, "Recovered pending upload: ${metadata.photoId}")

            } catch (e: Exception) {
                Log.e(TAG, "Failed to recover pending upload from ${metadataFile.name}", e)
            }
        }

        // pendingCount here also includes tasks enqueued while recovery ran.
        if (pendingCount > 0) {
            Log.i(TAG, "Recovered $pendingCount pending uploads")
            updateStats()
        }
    }

    /**
     * Iterating the channel suspends until a task arrives and ends only if the channel is closed,
     * so uploads run strictly one after another and each task is held through the block, quota and
     * offline waits in that order.
     */
    private suspend fun processQueue() {
        Log.d(TAG, "Queue processor started")

        for (task in uploadChannel) {
            currentTask = task
            // Decrementing on receipt keeps the running task out of pendingCount; stats show it as
            // processingPhotoId instead.
            pendingCount--
            updateStats()

            // Check if upload is blocked
            while (isUploadBlocked) {
                // Polling rather than waiting on a signal means unblocking takes effect up to 10 s
                // later.
                Log.d(TAG, "Upload blocked, waiting... (queue: $pendingCount pending)")
                delay(BLOCKED_CHECK_INTERVAL_MS)
            }

            // Check if quota is exceeded
            while (isQuotaBlocked) {
                Log.d(TAG, "Quota blocked, waiting... (queue: $pendingCount pending)")
                delay(QUOTA_CHECK_INTERVAL_MS)
            }

            // Check network connectivity
            while (!networkObserver.isOnline.value) {
                // The loop exits when the observer's flow reports online at the loop check or when
                // the direct check succeeds; for example, if the network returns 12 s into a 30 s
                // sleep and the callback was missed, the direct check finds it at 30 s and the
                // extra 5 s delay starts the upload about 35 s after the wait began.
                Log.d(TAG, "Offline, pausing upload for ${task.metadata.photoId}")
                updateStats()
                delay(OFFLINE_CHECK_INTERVAL_MS)

                // Active polling: check connectivity directly in case callback missed
                if (networkObserver.checkConnectivityNow()) {
                    Log.i(TAG, "Network restored via polling (Doze workaround)")
                    delay(NETWORK_RESUME_DELAY_MS)
                    Log.d(TAG, "Resuming upload after network restored")
                    updateStats()
                    break
                }
            }

            // totalUploaded and the file deletion happen only when processUpload returns without
            // throwing; every exception goes to handleUploadError.
            try {
                processUpload(task)
                totalUploaded++
                Log.d(TAG, "Upload completed: ${task.metadata.photoId} (total: $totalUploaded)")
                cleanupSuccessfulUpload(task)

            } catch (e: Exception) {
                Log.e(TAG, "Upload failed: ${task.metadata.photoId}", e)
                handleUploadError(task, e)
            }

            // Cleared only after error handling, so stats keep showing this photo as processing
            // until then.
            currentTask = null
            updateStats()
        }
    }

    /**
     * The quota check comes before classify. A quota error pauses the queue and puts the task back
     * at the end of the channel with its retry count unchanged. RETRY persists the raised count
     * and re-sends later, while PERMANENT moves the files to the failed directory.
     */
    private suspend fun handleUploadError(task: UploadTask, e: Exception) {
        val errorDescription = RetryClassifier.getErrorDescription(e)

        when {
            RetryClassifier.isQuotaError(e) -> {
                Log.w(TAG, "Quota exceeded for ${task.metadata.photoId} - blocking queue until storage freed")
                setQuotaBlocked(true)
                uploadChannel.send(task)
                pendingCount++
                updateStats()
            }
            else -> when (RetryClassifier.classify(e)) {
                RetryClassifier.ErrorType.RETRY -> {
                    val updatedMetadata = task.metadata.withRetry(errorDescription)
                    // Saving here keeps the retry count across a restart, since recovery reads
                    // this file.
                    updatedMetadata.saveToFile(pendingDir)

                    // The delay uses the retry count stored on the updated metadata.
                    val delayMs = calculateRetryDelay(updatedMetadata.retryCount)
                    Log.w(TAG, "Retrying upload ${task.metadata.photoId} in ${delayMs}ms (attempt ${updatedMetadata.retryCount}, error: $errorDescription)")

                    // The re-send runs in its own scope coroutine, so processQueue moves on to
                    // other tasks in the meantime and cancelling processingJob does not cancel it.
                    // pendingCount only counts the task again once it is re-sent.
                    scope.launch {
                        delay(delayMs)
                        uploadChannel.send(task.copy(metadata = updatedMetadata))
                        pendingCount++
                        updateStats()
                    }
                }
                RetryClassifier.ErrorType.PERMANENT -> {
                    Log.e(TAG, "Permanent upload failure for ${task.metadata.photoId}: $errorDescription")
                    totalFailed++
                    moveToFailed(task, errorDescription)
                    updateFailedCount()
                }
            }
        }
    }

    /**
     * Moves the JPEG and RAW by name, writes the failed metadata, and deletes the pending JSON
     * only after the failed copy is written; exceptions are logged and not rethrown.
     */
    private fun moveToFailed(task: UploadTask, errorDescription: String) {
        try {
            val failedMetadata = task.metadata.asPermanentlyFailed(errorDescription)

            val failedJpeg = File(failedDir, task.jpegFile.name)
            task.jpegFile.renameTo(failedJpeg)

            task.rawFile?.let { raw ->
                val failedRaw = File(failedDir, raw.name)
                raw.renameTo(failedRaw)
            }

            failedMetadata.saveToFile(failedDir)

            File(pendingDir, "${task.metadata.photoId}.json").delete()

            Log.d(TAG, "Moved failed upload to failed/: ${task.metadata.photoId}")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to move upload to failed directory", e)
        }
    }

    /**
     * Deleting the pending JSON keeps the photo from being recovered and uploaded again on the
     * next start.
     */
    private fun cleanupSuccessfulUpload(task: UploadTask) {
        try {
            task.jpegFile.delete()
            task.rawFile?.delete()
            File(pendingDir, "${task.metadata.photoId}.json").delete()

            Log.d(TAG, "Cleaned up files for uploaded photo: ${task.metadata.photoId}")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanup files for ${task.metadata.photoId}", e)
        }
    }

    /**
     * Only the JPEG upload and the Firestore record can fail the task. Thumbnail and RAW errors
     * are logged and skipped, so a record failure makes the retry upload the JPEG again. Metrics
     * are emitted last, and the finally block deletes thumbnails on every outcome.
     */
    private suspend fun processUpload(task: UploadTask) {
        val startTime = System.currentTimeMillis()
        Log.d(TAG, "Processing upload: ${task.metadata.photoId} (isTest=${task.isTestUpload})")

        // Generate thumbnails before upload (gracefully handle failures)
        var thumbnails: ThumbnailGenerator.ThumbnailResult? = null
        try {
            // Thumbnails are written into the pending directory keyed by photoId; a null result
            // and an exception both mean the upload goes on without them.
            thumbnails = ThumbnailGenerator.generateThumbnails(
                task.jpegFile,
                pendingDir,
                task.metadata.photoId
            )
            if (thumbnails != null) {
                Log.d(TAG, "Thumbnails generated: ${task.metadata.photoId}")
            } else {
                Log.w(TAG, "Thumbnail generation failed, continuing without thumbnails: ${task.metadata.photoId}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Thumbnail generation error: ${e.message}")
            // Continue without thumbnails
        }

        // The path returned for the original JPEG is what the Firestore record stores as
        // downloadUrl; an exception here leaves the try and reaches handleUploadError.
        try {
            // Upload original JPEG to R2 (essential - must succeed)
            val jpegPath = uploadJpegOnly(task)
            Log.d(TAG, "JPEG uploaded: ${task.metadata.photoId}")

            // Upload thumbnails if available (non-fatal if fails)
            if (thumbnails != null) {
                try {
                    r2UploadService.uploadThumbnails(
                        userId = task.metadata.userId,
                        viewId = task.metadata.viewId,
                        photoId = task.metadata.photoId,
                        thumb200File = thumbnails.thumb200File,
                        thumb400File = thumbnails.thumb400File,
                        thumb1920File = thumbnails.thumb1920File,
                        thumb3840File = thumbnails.thumb3840File
                    )
                    Log.d(TAG, "Thumbnails uploaded: ${task.metadata.photoId}")
                } catch (e: Exception) {
                    Log.e(TAG, "Thumbnail upload failed, continuing: ${e.message}")
                    // Non-fatal
                }
            }

            // Upload RAW if exists
            var rawPath: String? = null
            var rawUrl: String? = null
            task.rawFile?.let { rawFile ->
                try {
                    rawUrl = uploadRaw(task)
                    // The storage path is built locally from userId, viewId and the file name,
                    // apart from the URL returned by uploadRaw; both stay null if the RAW upload
                    // throws.
                    rawPath = "${task.metadata.userId}/${task.metadata.viewId}/raw/${rawFile.name}"
                    Log.d(TAG, "RAW uploaded: ${task.metadata.photoId} (${rawFile.extension})")
                } catch (e: Exception) {
                    Log.e(TAG, "RAW upload failed, continuing without RAW: ${e.message}")
                    // Don't fail the whole upload if RAW fails
                }
            }

            // Record in Firestore (skip for test uploads)
            if (task.isTestUpload) {
                Log.d(TAG, "Test upload - skipping Firestore record: ${task.metadata.photoId}")
            } else {
                // getOrThrow turns a failed Result into an exception so it goes through the same
                // retry classification, and the confirm call only runs after the record succeeds.
                photoRepository.recordPhotoUpload(
                    viewId = task.metadata.viewId,
                    photoId = task.metadata.photoId,
                    downloadUrl = jpegPath,
                    rawStoragePath = rawPath,
                    rawUrl = rawUrl,
                    capturedAtMillis = task.metadata.capturedAtMillis,
                    photoFile = task.jpegFile,
                    cameraSettings = task.metadata.cameraSettings
                ).getOrThrow()
                Log.d(TAG, "Photo recorded in Firestore: ${task.metadata.photoId}")

                // Confirm upload
                Log.d(TAG, "Confirming upload: ${task.metadata.photoId}")
                r2UploadService.confirmUpload(
                    userId = task.metadata.userId,
                    viewId = task.metadata.viewId,
                    photoId = task.metadata.photoId
                )
                Log.d(TAG, "Upload confirmed: ${task.metadata.photoId}")
            }

            // Emit metrics event for upload completion
            val uploadTimeMs = System.currentTimeMillis() - startTime
            // Measured before the finally block deletes the thumbnails; for example, a 4 MB JPEG
            // with 0.5 MB of thumbnails and no RAW reports 4.5 MB worth of bytes.
            val thumbSize = thumbnails?.let {
                it.thumb200File.length() + it.thumb400File.length() +
                it.thumb1920File.length() + it.thumb3840File.length()
            } ?: 0L
            val fileSizeBytes = task.jpegFile.length() + thumbSize + (task.rawFile?.length() ?: 0L)

            _uploadCompletions.tryEmit(
                UploadMetrics(
                    photoId = task.metadata.photoId,
                    uploadTimeMs = uploadTimeMs,
                    fileSizeBytes = fileSizeBytes,
                    isTestUpload = task.isTestUpload
                )
            )
            Log.d(TAG, "Upload metrics: ${task.metadata.photoId} - ${uploadTimeMs}ms, $fileSizeBytes bytes")

        } finally {
            // Always clean up thumbnails (whether upload succeeded or failed)
            thumbnails?.let { ThumbnailGenerator.cleanupThumbnails(it.thumb200File, it.thumb400File, it.thumb1920File, it.thumb3840File) }
        }
    }

    /**
     * Calculate upload timeout based on file size.
     * Assumes a minimum expected upload speed to avoid premature timeouts on slow connections.
     *
     * @param file The file to upload
     * @return Timeout in milliseconds
     */
    private fun calculateUploadTimeout(file: File): Long {
        // For example, a 10 MB file gives 600000 ms (10 min); 0.2 MB gives 12000 ms, raised to the
        // 30 s minimum; 50 MB gives 3000000 ms, lowered to the 30 min maximum.
        val fileSizeMb = file.length().toDouble() / (1024 * 1024)
        val calculatedTimeout = (fileSizeMb * UPLOAD_TIMEOUT_MS_PER_MB).toLong()

        return calculatedTimeout.coerceIn(UPLOAD_MIN_TIMEOUT_MS, UPLOAD_MAX_TIMEOUT_MS)
    }

    /**
     * Upload a file to Firebase Storage with a timeout based on its size.
     *
     * @param file The file to upload
     * @param storageRef The Firebase Storage reference
     * @param contentType Optional Content-Type to set on the uploaded file
     */
    private suspend fun uploadFileWithTimeout(
        file: File,
        storageRef: StorageReference,
        contentType: String? = null
    ) {
        val timeout = calculateUploadTimeout(file)
        val sizeMb = file.length().toDouble() / (1024 * 1024)

        Log.d(TAG, "Uploading ${file.name} (${String.format("%.1f", sizeMb)} MB) with timeout ${timeout / 1000}s")

        val fileUri = Uri.fromFile(file)
        // Content type metadata is attached only when a type was passed.
        val metadata = contentType?.let { StorageMetadata.Builder().setContentType(it).build() }
        val uploadTask = if (metadata != null) storageRef.putFile(fileUri, metadata) else storageRef.putFile(fileUri)

        var lastProgressBytes = 0L
        var lastProgressTime = System.currentTimeMillis()
        var progressUpdates = 0

        try {
            // On timeout, withTimeout throws TimeoutCancellationException; await alone does not
            // stop the Firebase task, so it is cancelled explicitly and re-thrown as an ordinary
            // Exception for the error handler to classify.
            withTimeout(timeout) {
                // Track upload progress while waiting for completion
                uploadTask.addOnProgressListener { snapshot ->
                    lastProgressBytes = snapshot.bytesTransferred
                    lastProgressTime = System.currentTimeMillis()
                    progressUpdates++
                }
                uploadTask.await()
                Log.d(TAG, "Upload completed: ${file.name}")
            }
        } catch (e: TimeoutCancellationException) {
            // Full timeout reached
            uploadTask.cancel()
            throw Exception("Upload timeout after ${timeout / 1000}s for ${file.name}")
        }
    }

    private suspend fun uploadJpegOnly(task: UploadTask): String {
        Log.d(TAG, "Uploading JPEG to R2: ${task.metadata.photoId}")
        return r2UploadService.uploadOriginalOnly(
            userId = task.metadata.userId,
            viewId = task.metadata.viewId,
            photoId = task.metadata.photoId,
            jpegFile = task.jpegFile
        )
    }

    private suspend fun uploadRaw(task: UploadTask): String {
        // processUpload only calls this inside rawFile?.let, so the throw is reached only when it
        // is called without a RAW file.
        val rawFile = task.rawFile ?: throw IllegalArgumentException("No RAW file")
        Log.d(TAG, "Uploading RAW to R2: ${task.metadata.photoId}")
        return r2UploadService.uploadRawFile(
            userId = task.metadata.userId,
            viewId = task.metadata.viewId,
            photoId = task.metadata.photoId,
            rawFile = rawFile,
            contentType = getRawMimeType(rawFile)
        )
    }

    /**
     * Probes extensions in the map's insertion order, so "dng" is tried first and the first
     * existing file wins.
     */
    private fun findRawFile(directory: File, photoId: String): File? {
        // Check all known RAW file extensions
        for (ext in RAW_MIME_TYPES.keys) {
            val file = File(directory, "$photoId.$ext")
            if (file.exists()) return file
        }
        return null
    }

    /**
     * The shift is capped at 10 and the result at 5 minutes; for example, retryCount 1 gives 1000
     * ms, 2 gives 2000 ms, 5 gives 16000 ms, 9 gives 256000 ms and 10 gives 512000 ms, which is
     * cut to 300000 ms.
     */
    private fun calculateRetryDelay(retryCount: Int): Long {
        val delay = INITIAL_RETRY_DELAY_MS * (1 shl (retryCount - 1).coerceAtMost(10))
        return delay.coerceAtMost(MAX_RETRY_DELAY_MS)
    }

    private fun updateFailedCount() {
        // An unreadable or missing directory counts as zero.
        val count = failedDir.listFiles { file -> file.extension == "json" }?.size ?: 0
        _failedCount.value = count
    }

    /**
     * Publishes a full fresh snapshot from getStats after each counter or flag change.
     */
    private fun updateStats() {
        _stats.value = getStats()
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
