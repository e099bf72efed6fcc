package com.gallenex.app.upload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.gallenex.app.data.model.CameraSettings
import com.gallenex.app.data.repository.PhotoRepository
import com.gallenex.app.data.repository.TokenRepository
import com.gallenex.app.ui.viewmodel.LogViewModel
import com.gallenex.stubs.uploadworker.UploadWorkerServer
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadQueueManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val firestore = FirebaseFirestore.getInstance()
    private lateinit var worker: UploadWorkerServer
    private lateinit var queue: UploadQueueManager

    @Before
    fun setUp() {
        worker = UploadWorkerServer.start()
        // Points uploads at the stub worker; tearDown clears the property so it does not reach
        // other tests.
        System.setProperty(UploadWorkerServer.BASE_URL_PROPERTY, worker.baseUrl())

        // A validated network, so NetworkObserver reports online
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)

        val tokenRepository = TokenRepository(context, firestore)
        // The same token is saved on the device and on the view document; the merge keeps the
        // document's other fields.
        tokenRepository.saveTokenLocally("123456", VIEW, USER, PROJECT)
        runBlocking {
            firestore.collection("users").document(USER).collection("projects").document(PROJECT)
                .collection("views").document(VIEW)
                .set(hashMapOf<String, Any>("token" to "123456"), SetOptions.merge()).await()
        }
        // Started here, so every test runs against a live queue and tearDown must stop it.
        queue = newQueue()
        queue.start()
    }

    private fun newQueue(): UploadQueueManager {
        val storage = FirebaseStorage.getInstance()
        // A fresh TokenRepository, which finds the token that setUp saved locally.
        return UploadQueueManager(context, storage, PhotoRepository(TokenRepository(context, firestore), storage, firestore), R2UploadService())
    }

    @After
    fun tearDown() {
        queue.stop()
        worker.stop()
        System.clearProperty(UploadWorkerServer.BASE_URL_PROPERTY)
    }

    @Test
    fun enqueuedPhotoIsUploadedRecordedConfirmedAndRemoved() {
        val jpeg = writeJpeg("p1")
        // A known length that the stored raw object must match at the end.
        val raw = File(queue.getPhotoPendingDir(), "p1.dng").apply { writeBytes(ByteArray(2048) { it.toByte() }) }

        assertTrue(queue.enqueue(USER, VIEW, "p1", jpeg, raw, 1_700_000_000_123L, CameraSettings()))
        // Confirmation on the worker is the last step, so objects and records are checked only
        // after it.
        waitUntil { "p1" in worker.confirmedPhotoIds() }

        val prefix = "$USER/$VIEW/"
        // Every object lives under user/view/: the original, four thumbnail widths and the raw.
        val expected = listOf("original/p1.jpg", "thumb200/p1.jpg", "thumb400/p1.jpg", "thumb1920/p1.jpg",
            "thumb3840/p1.jpg", "raw/p1.dng").map { prefix + it }
        assertTrue(worker.objectPaths().containsAll(expected))
        assertEquals(2048, worker.getObject(prefix + "raw/p1.dng").size)

        val photo = runBlocking { firestore.collection("photos").document("p1").get().await() }
        assertEquals("https://photos.example/${prefix}original/p1.jpg", photo.getString("downloadUrl"))
        assertEquals("https://photos.example/${prefix}raw/p1.dng", photo.getString("rawUrl"))
        // The raw's storage path is stored without the host, unlike its URL.
        assertEquals("${prefix}raw/p1.dng", photo.getString("rawStoragePath"))
        assertEquals("uploaded", photo.getString("status"))
        val view = runBlocking {
            firestore.collection("users").document(USER).collection("projects").document(PROJECT)
                .collection("views").document(VIEW).get().await()
        }
        // The upload also stamps the view's last capture time.
        assertNotNull(view.getTimestamp("androidStatus.capturing.lastCaptureAt"))

        // Waited for, because removing the pending files can finish after the worker sees the
        // confirmation.
        waitUntil { queue.getPhotoPendingDir().listFiles()!!.isEmpty() }
        assertFalse(jpeg.exists())
        assertFalse(raw.exists())
    }

    @Test
    fun serverErrorIsRetriedWithBackoffAndClientErrorFailsThePhoto() {
        // Two 503 responses on /upload-url, then success.
        worker.failNext("/upload-url", 503, 2)
        // Taken before enqueue, so the 3 s covers both backoff waits (1 s + 2 s).
        val started = System.currentTimeMillis()
        queue.enqueue(USER, VIEW, "p2", writeJpeg("p2"), null, 1_700_000_000_000L, CameraSettings())
        waitUntil { "p2" in worker.confirmedPhotoIds() }
        // Backoff of 1 s, then 2 s
        assertTrue(System.currentTimeMillis() - started >= 3000)

        // A single 400 is enough, because a client error is not retried.
        worker.failNext("/upload-url", 400, 1)
        queue.enqueue(USER, VIEW, "p3", writeJpeg("p3"), null, 1_700_000_000_000L, CameraSettings())
        val failedDir = File(context.filesDir, "photos_failed")
        // failedCount reaching 1 is the signal that the photo was given up on.
        waitUntil { queue.failedCount.value == 1 }
        assertTrue(File(failedDir, "p3.jpg").exists())
        // The metadata next to the JPEG marks the failure as permanent, which the restart test
        // relies on.
        assertTrue(PhotoMetadata.fromFile(File(failedDir, "p3.json"))!!.failedPermanently)
        assertFalse("p3" in worker.confirmedPhotoIds())
    }

    @Test
    fun retryAllOnTheLogScreenUploadsFailedPhotos_alsoAfterARestart() {
        worker.failNext("/upload-url", 403, 1)
        queue.enqueue(USER, VIEW, "p4", writeJpeg("p4"), null, 1_700_000_000_000L, CameraSettings())
        waitUntil { queue.failedCount.value == 1 }
        // A new start finds the failed photo on disk and shows it.
        queue.stop()
        queue = newQueue().apply { start() }

        val viewModel = LogViewModel(queue)
        // Lets the view model's collection of queue state run on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, viewModel.uiState.value.localFailedCount)
        viewModel.retryFailedUploads()
        shadowOf(Looper.getMainLooper()).idle()

        waitUntil { "p4" in worker.confirmedPhotoIds() }
        // The failed directory empties once the retried upload succeeds.
        assertTrue(File(context.filesDir, "photos_failed").listFiles()!!.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, viewModel.uiState.value.localFailedCount)
    }

    @Test
    fun uploadBlockAndQuotaPauseTheQueue() {
        // Blocked before enqueue, so even the first attempt waits; after 1.5 s nothing may have
        // reached the worker.
        queue.setUploadBlocked(true)
        queue.enqueue(USER, VIEW, "p5", writeJpeg("p5"), null, 1_700_000_000_000L, CameraSettings())
        Thread.sleep(1500)
        assertTrue(queue.stats.value.isPaused)
        assertTrue(worker.objectPaths().isEmpty())
        // The blocked wait polls every 10 s
        queue.setUploadBlocked(false)
        // The default 20 s covers one 10 s poll after unblocking.
        waitUntil { "p5" in worker.confirmedPhotoIds() }

        queue.setQuotaBlocked(true)
        queue.enqueue(USER, VIEW, "p6", writeJpeg("p6"), null, 1_700_000_000_000L, CameraSettings())
        Thread.sleep(1500)
        // Nothing clears the quota block, so p6 stays queued until tearDown stops the queue.
        assertTrue(queue.isQuotaExceeded())
        assertTrue(queue.stats.value.isQuotaBlocked)
        assertFalse(worker.objectPaths().any { "p6" in it })
    }

    @Test
    fun aSecondNetworkStillUnvalidated_leavesTheQueueOnline() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Network 2, separate from the active validated network set up in setUp.
        val portal = ShadowNetwork.newInstance(2)
        val portalCapabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(portalCapabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // INTERNET without VALIDATED, as behind a captive portal.
        shadowOf(cm).setNetworkCapabilities(portal, portalCapabilities)

        // Delivered to every registered callback by hand.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(portal, portalCapabilities) }

        // An unvalidated second network must not take the queue offline while the validated one
        // remains.
        assertTrue(queue.getStats().isOnline)
    }

    private fun writeJpeg(photoId: String): File {
        // A solid colour gives a valid 800x600 JPEG for the thumbnails to scale.
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 90, 160)) }
        val file = File(queue.getPhotoPendingDir(), "$photoId.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * Polls every 50 ms and throws IllegalStateException once timeoutMs (20 s by default) has
     * passed.
     */
    private fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(50)
        }
    }

    companion object {
        private const val USER = "user1"
        private const val PROJECT = "project1"
        private const val VIEW = "view1"
    }
}
