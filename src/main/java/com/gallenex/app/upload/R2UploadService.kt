/*
 * Requests presigned upload URLs from a worker over HTTP, PUTs local files to those URLs, and asks
 * the worker to confirm full-image uploads. The main photo flow is getUploadUrl, then uploadToR2,
 * then confirmUpload; thumbnails fetch four URLs in one request and then upload in parallel; RAW
 * files fetch one URL and then upload. All requests share one lazily built OkHttpClient and run
 * blocking calls inside Dispatchers.IO. Any non-2xx reply becomes an R2UploadException whose third
 * argument is true for 5xx codes. Missing JSON fields in replies become empty strings.
 */
package com.gallenex.app.upload

import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

/**
 * Uploads photos, their thumbnails and RAW companion files to R2 through
 * presigned URLs handed out by the thumbnail worker.
 */
class R2UploadService {

    companion object {
        private const val TAG = "R2UploadService"
        /**
         * This is a getter, not a stored value, so the system property is read again on every
         * request; setting it at runtime redirects later calls, and the fallback host is used
         * while the property is unset.
         */
        private val WORKER_BASE_URL get() = System.getProperty("gallenex.workerBaseUrl") ?: "https://thumbnail-worker.example"
        private const val CONNECT_TIMEOUT_SECONDS = 30L
        private const val READ_TIMEOUT_SECONDS = 60L
        /**
         * The write timeout governs sending request bodies such as file PUTs, so it is set far
         * longer than the connect and read limits.
         */
        private const val WRITE_TIMEOUT_SECONDS = 300L
    }

    /**
     * Built on first access and then shared by every request in this instance, so all calls use
     * the same connection pool and timeouts.
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    // ---------------------------------------------------------------
    // Presigned upload URL for the full JPEG
    // ---------------------------------------------------------------

    /**
     * Returns the presigned response for the full JPEG upload URL,
     * giving the caller access to both the URL and the key/path.
     */
    suspend fun getUploadUrl(userId: String, viewId: String, photoId: String): UploadUrlResponse =
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Requesting upload URL for photoId=$photoId")

            // The worker identifies the upload by these three ids; confirmUpload and
            // getThumbUploadUrls send the same payload.
            val payload = JSONObject()
                .put("userId", userId)
                .put("viewId", viewId)
                .put("photoId", photoId)
                .toString()

            val request = Request.Builder()
                .url("$WORKER_BASE_URL/upload-url")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()

            // execute() blocks the thread until the reply arrives, which is why the whole body
            // runs inside withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            // The error body is read as text and reduced by parseError; the status code is passed
            // twice, once as the code and once as the 5xx test, so 503 gives true and 403 gives
            // false.
            if (!response.isSuccessful) {
                val errorBody = response.body?.string()
                throw R2UploadException(
                    "Failed to get upload URL: ${response.code} — ${parseError(errorBody)}",
                    response.code,
                    response.code >= 500
                )
            }

            // A null body is parsed as "{}", so every field comes back as an empty string; a body
            // that is not JSON makes the JSONObject constructor throw.
            val json = JSONObject(response.body?.string() ?: "{}")
            UploadUrlResponse(
                uploadUrl = json.optString("uploadUrl", ""),
                originalPath = json.optString("originalPath", ""),
                expiresAt = json.optString("expiresAt", "")
            )
        }

    // ---------------------------------------------------------------
    // Upload a file binary directly to R2
    // ---------------------------------------------------------------

    suspend fun uploadToR2(
        presignedUrl: String,
        file: File,
        contentType: String = "image/jpeg",
        onProgress: ((Float) -> Unit)? = null
    ) {
        withContext(Dispatchers.IO) {
            // With no progress callback this body is sent unchanged; otherwise it only supplies
            // the media type to the wrapper below.
            val fileBody = file.asRequestBody(contentType.toMediaType())
            // Wraps the file body so that every written chunk reports progress (0.0–1.0)
            val body = if (onProgress == null) fileBody else object : RequestBody() {
                override fun contentType() = fileBody.contentType()

                // Reporting the file size gives OkHttp a fixed length, so the body is not sent in
                // chunked form.
                override fun contentLength() = file.length()

                override fun writeTo(sink: BufferedSink) {
                    val total = contentLength()
                    file.source().use { source ->
                        var written = 0L
                        while (true) {
                            // Reads at most 8192 bytes from the file straight into the sink's
                            // buffer, and gets -1 once the file is exhausted.
                            val read = source.read(sink.buffer, 8192L)
                            if (read == -1L) break
                            written += read
                            // Flushing after each chunk hands the bytes on before progress is
                            // reported, so the fraction follows bytes sent rather than bytes
                            // buffered. For a 20000-byte file the callback sees 0.4096, 0.8192,
                            // then 1.0.
                            sink.flush()
                            // The guard avoids dividing by zero, so an empty file never calls
                            // onProgress.
                            if (total > 0) onProgress(written.toFloat() / total)
                        }
                    }
                }
            }

            // The presigned URL expects a PUT whose Content-Type and Content-Length headers match
            // what the request carries.
            val request = Request.Builder()
                .url(presignedUrl)
                .header("Content-Type", contentType)
                .header("Content-Length", file.length().toString())
                .put(body)
                .build()

            val response = client.newCall(request).execute()
            // Unlike the worker calls, this error text is cut to its first 200 characters instead
            // of going through parseError.
            if (!response.isSuccessful) {
                val errorBody = response.body?.string()
                throw R2UploadException(
                    "R2 upload failed: ${response.code} — ${errorBody?.take(200)}",
                    response.code,
                    response.code >= 500
                )
            }
            // Closing the successful response frees its connection for reuse by the shared client.
            response.close()
        }
    }

    // ---------------------------------------------------------------
    // Confirm upload
    // ---------------------------------------------------------------

    suspend fun confirmUpload(userId: String, viewId: String, photoId: String): ConfirmUploadResponse =
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Confirming upload for photoId=$photoId")

            val payload = JSONObject()
                .put("userId", userId)
                .put("viewId", viewId)
                .put("photoId", photoId)
                .toString()

            val request = Request.Builder()
                .url("$WORKER_BASE_URL/confirm-upload")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                val errorBody = response.body?.string()
                throw R2UploadException(
                    "Confirm upload failed: ${response.code} — ${parseError(errorBody)}",
                    response.code,
                    response.code >= 500
                )
            }

            // The reply's "urls" object is optional; when it is missing, the result carries null
            // urls instead of empty strings.
            val json = JSONObject(response.body?.string() ?: "{}")
            val urlsJson = json.optJSONObject("urls")
            ConfirmUploadResponse(
                success = json.optBoolean("success", false),
                photoId = json.optString("photoId", ""),
                urls = urlsJson?.let {
                    PhotoUrls(
                        full = it.optString("full", ""),
                        thumb200 = it.optString("thumb200", ""),
                        thumb400 = it.optString("thumb400", ""),
                        thumb1920 = it.optString("thumb1920", ""),
                        thumb3840 = it.optString("thumb3840", "")
                    )
                }
            )
        }

    // ---------------------------------------------------------------
    // Convenience uploads
    // ---------------------------------------------------------------

    /**
     * Uploads ONLY the full-resolution JPEG to R2, without confirming it.
     *
     * @return public URL of the original image.
     */
    suspend fun uploadOriginalOnly(
        userId: String,
        viewId: String,
        photoId: String,
        jpegFile: File,
        onProgress: ((Float) -> Unit)? = null
    ): String {
        // The presigned URL must be fetched before the PUT, since uploadToR2 needs both its
        // uploadUrl and its originalPath.
        val presigned = getUploadUrl(userId, viewId, photoId)
        uploadToR2(presigned.uploadUrl, jpegFile, "image/jpeg", onProgress)
        // The public URL is built from the returned path alone, so an empty originalPath yields
        // just the base URL with a trailing slash.
        return "https://photos.example/${presigned.originalPath}"
    }

    /**
     * Uploads the full JPEG and confirms it.
     * Returns the full image URL from the confirmation, or the original's URL if none was given.
     *
     * @throws R2UploadException when the confirmation reports no success.
     */
    @Throws(R2UploadException::class)
    suspend fun uploadPhoto(
        userId: String,
        viewId: String,
        photoId: String,
        jpegFile: File,
        onProgress: ((Float) -> Unit)? = null
    ): String {
        // The progress callback covers only the JPEG upload; the confirmation step reports
        // nothing.
        val originalUrl = uploadOriginalOnly(userId, viewId, photoId, jpegFile, onProgress)
        val confirmed = confirmUpload(userId, viewId, photoId)
        // A 2xx reply with success=false is still an error; it is thrown with code 0 and the third
        // argument set to true.
        if (!confirmed.success) throw R2UploadException("Confirm upload returned success=false", 0, true)
        // Only a null urls object makes this fall back to originalUrl; if urls is present but full
        // is empty, the empty string is returned.
        return confirmed.urls?.full ?: originalUrl
    }

    // ---------------------------------------------------------------
    // Presigned URLs for all 4 thumbnails
    // ---------------------------------------------------------------

    /**
     * Requests presigned PUT URLs for thumb200, thumb400, thumb1920, and
     * thumb3840 in a single call.
     */
    suspend fun getThumbUploadUrls(userId: String, viewId: String, photoId: String): ThumbUploadUrlsResponse =
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Requesting thumbnail upload URLs for photoId=$photoId")

            val payload = JSONObject()
                .put("userId", userId)
                .put("viewId", viewId)
                .put("photoId", photoId)
                .toString()

            // One request returns all four thumbnail URLs and paths, unlike the single-URL
            // endpoint used for the full image.
            val request = Request.Builder()
                .url("$WORKER_BASE_URL/upload-urls")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                val errorBody = response.body?.string()
                throw R2UploadException(
                    "Failed to get thumbnail upload URLs: ${response.code} — ${parseError(errorBody)}",
                    response.code,
                    response.code >= 500
                )
            }

            val json = JSONObject(response.body?.string() ?: "{}")
            ThumbUploadUrlsResponse(
                thumb200Url   = json.optString("thumb200Url", ""),
                thumb400Url   = json.optString("thumb400Url", ""),
                thumb1920Url  = json.optString("thumb1920Url", ""),
                thumb3840Url  = json.optString("thumb3840Url", ""),
                thumb200Path  = json.optString("thumb200Path", ""),
                thumb400Path  = json.optString("thumb400Path", ""),
                thumb1920Path = json.optString("thumb1920Path", ""),
                thumb3840Path = json.optString("thumb3840Path", ""),
                expiresAt     = json.optString("expiresAt", "")
            )
        }

    // ---------------------------------------------------------------
    // Upload all 4 thumbnail binaries in parallel
    // ---------------------------------------------------------------

    /**
     * Uploads the 4 local thumbnail files to their respective presigned URLs
     * in parallel using coroutines + async/awaitAll.
     *
     * @throws R2UploadException if any upload fails.
     */
    suspend fun uploadThumbnails(
        userId: String,
        viewId: String,
        photoId: String,
        thumb200File: File,
        thumb400File: File,
        thumb1920File: File,
        thumb3840File: File
    ) {
        // The URLs are fetched once, before any upload starts, so all four PUTs use the same
        // bundle.
        val urlBundle = getThumbUploadUrls(userId, viewId, photoId)

        // coroutineScope returns only after all four uploads finish; if one fails, its siblings
        // are cancelled and the exception is rethrown here. Each thumbnail is sent with
        // uploadToR2's default image/jpeg type and without progress reporting.
        coroutineScope {
            listOf(
                async { uploadToR2(urlBundle.thumb200Url,  thumb200File)  },
                async { uploadToR2(urlBundle.thumb400Url,  thumb400File)  },
                async { uploadToR2(urlBundle.thumb1920Url, thumb1920File) },
                async { uploadToR2(urlBundle.thumb3840Url, thumb3840File) }
            ).awaitAll()
        }

        Log.d(TAG, "Thumbnails uploaded for $photoId")
    }

    // ---------------------------------------------------------------
    // RAW companion file
    // ---------------------------------------------------------------

    /**
     * Requests a presigned PUT URL for the companion RAW file with the given extension.
     */
    suspend fun getRawUploadUrl(
        userId: String,
        viewId: String,
        photoId: String,
        extension: String
    ): RawUploadUrlResponse =
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Requesting raw upload URL for photoId=$photoId ext=$extension")

            // Besides the three ids, this payload also carries the file extension, so the RAW
            // endpoint can tell which kind of file it is storing.
            val payload = JSONObject()
                .put("userId", userId)
                .put("viewId", viewId)
                .put("photoId", photoId)
                .put("extension", extension)
                .toString()

            val request = Request.Builder()
                .url("$WORKER_BASE_URL/upload-url-raw")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                val errorBody = response.body?.string()
                throw R2UploadException(
                    "Failed to get upload URL: ${response.code} — ${parseError(errorBody)}",
                    response.code,
                    response.code >= 500
                )
            }

            val json = JSONObject(response.body?.string() ?: "{}")
            RawUploadUrlResponse(
                uploadUrl = json.optString("uploadUrl", ""),
                rawPath   = json.optString("rawPath", ""),
                expiresAt = json.optString("expiresAt", "")
            )
        }

    /**
     * Uploads a RAW file to R2 using the presigned URL obtained from [getRawUploadUrl].
     *
     * @param rawFile     Local RAW file to upload.
     * @param contentType Content type sent with the upload.
     * @param onProgress  Optional callback (0.0–1.0).
     * @return Public URL of the uploaded file.
     */
    suspend fun uploadRawFile(
        userId: String,
        viewId: String,
        photoId: String,
        rawFile: File,
        contentType: String = "image/x-adobe-dng",
        onProgress: ((Float) -> Unit)? = null
    ): String {
        // The extension is lowercased before it is sent, so "IMG_01.DNG" becomes "dng"; a file
        // name without a dot gives "".
        val ext = rawFile.extension.lowercase()
        val rawPresigned = getRawUploadUrl(userId, viewId, photoId, ext)

        // Integer division rounds the size down to whole kilobytes, so 25,600,000 bytes is logged
        // as 25000 KB.
        Log.d(TAG, "Uploading ${rawFile.name} (${rawFile.length() / 1024} KB) to R2")

        // The caller's contentType is passed through unchanged; it defaults to the DNG type
        // whatever the extension is.
        uploadToR2(rawPresigned.uploadUrl, rawFile, contentType, onProgress)

        Log.d(TAG, "R2 RAW upload successful: ${rawFile.name}")
        // As in uploadOriginalOnly, the public URL comes only from the path the worker returned.
        return "https://photos.example/${rawPresigned.rawPath}"
    }

    // ---------------------------------------------------------------
    // Error parsing helper
    // ---------------------------------------------------------------

    internal fun parseError(body: String?): String {
        // With no body at all, a fixed message is used in place of an error detail.
        if (body == null) return "No error body"
        return try {
            // If the body is JSON with an "error" field, that value is returned; JSON without it
            // yields the whole body. For example, {"error":"expired"} gives "expired".
            val json = JSONObject(body)
            json.optString("error", body)
        } catch (e: Exception) {
            // A body that is not JSON, such as "Bad Gateway", is returned as is.
            body
        }
    }

    // ---------------------------------------------------------------
    // Response data classes
    // ---------------------------------------------------------------

    /** Presigned URL for the full JPEG. */
    data class UploadUrlResponse(
        val uploadUrl: String,
        val originalPath: String,
        val expiresAt: String
    )

    /**
     * success defaults to false and urls is null when the confirmation reply lacks those fields.
     */
    data class ConfirmUploadResponse(
        val success: Boolean,
        val photoId: String,
        val urls: PhotoUrls?
    )

    /**
     * Each URL defaults to an empty string when the confirmation's "urls" object lacks that key.
     */
    data class PhotoUrls(
        val full: String,
        val thumb200: String,
        val thumb400: String,
        val thumb1920: String,
        val thumb3840: String
    )

    /** Presigned PUT URLs for all 4 thumbnails. */
    data class ThumbUploadUrlsResponse(
        val thumb200Url: String,
        val thumb400Url: String,
        val thumb1920Url: String,
        val thumb3840Url: String,
        val thumb200Path: String,
        val thumb400Path: String,
        val thumb1920Path: String,
        val thumb3840Path: String,
        val expiresAt: String
    )

    /** Presigned PUT URL for the companion RAW file. */
    data class RawUploadUrlResponse(
        val uploadUrl: String,
        val rawPath: String,
        val expiresAt: String
    )
}
