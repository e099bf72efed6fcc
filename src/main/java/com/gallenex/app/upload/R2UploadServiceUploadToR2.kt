/*
 * Sends a local file to a presigned URL with an HTTP PUT through the service's `client`, wrapping
 * the body in ProgressRequestBody only when a progress callback is given. The call blocks until
 * the server responds. Both HTTP failures and network IOExceptions are rethrown as
 * R2UploadException carrying a retryability flag, which RetryClassifier.classify reads.
 */
package com.gallenex.app.upload

import android.util.Log
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * R2 upload via presigned URL.
 * Uses OkHttp with ProgressRequestBody to stream file and report byte-level progress.
 * Presigned URL contains credentials — never log in full.
 */
internal suspend fun R2UploadService.uploadToR2Request(
    file: File,
    onProgress: ((Float) -> Unit)?,
    contentType: String,
    presignedUrl: String,
) {
    Log.d("R2UploadService", "Uploading ${file.name} (${file.length() / 1024} KB) to R2")

    // A null callback skips the progress wrapper and streams the file directly.
    val requestBody = if (onProgress != null) {
        ProgressRequestBody(
            file = file,
            contentType = contentType.toMediaType(),
            onProgress = onProgress,
        )
    } else {
        file.asRequestBody(contentType.toMediaType())
    }

    // Use OkHttp — streams the file; ProgressRequestBody wraps it for progress
    val request = Request.Builder()
        .url(presignedUrl)
        .put(requestBody)
        .header("Content-Type", contentType)
        .build()

    try {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The error body is read only for the log; `use` closes the response afterwards.
                val body = response.body?.string()
                Log.e("R2UploadService", "R2 upload failed: ${response.code} - $body")
                // 5xx codes are retryable; every other code below 500 (400, 403, 404, or for
                // example 429) is permanent.
                throw R2UploadException(
                    message  = "R2 upload failed: ${response.code}",
                    httpCode = response.code,
                    isRetryable = when (response.code) {
                        in 500..599 -> true
                        400          -> false
                        403, 404     -> false
                        else         -> response.code >= 500
                    }
                )
            }
            Log.d("R2UploadService", "R2 upload successful: ${file.name}")
        }
    } catch (e: IOException) {
        Log.e("R2UploadService", "Network error during R2 upload", e)
        // httpCode 0 marks a failure with no HTTP response, which getR2ErrorDescription maps to
        // this message.
        throw R2UploadException("Network error: ${e.message}", httpCode = 0, isRetryable = true, cause = e)
    }
}
