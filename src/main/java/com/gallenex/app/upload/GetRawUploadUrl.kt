/*
 * Asks the worker for a presigned upload URL for one RAW file and returns it with the storage path
 * and expiry string the worker reports. The request runs on Dispatchers.IO through service.client.
 * Failures surface as R2UploadException, retryable only for 5xx statuses, an empty body or an
 * IOException.
 */
package com.gallenex.app.upload

import android.util.Log

import java.io.IOException

import com.gallenex.app.upload.R2UploadService.RawUploadUrlResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

import org.json.JSONObject

/**
 * Requests a presigned upload URL for a RAW file with the given extension.
 */
internal suspend fun getRawUploadUrl(
    service: R2UploadService,
    photoId: String,
    extension: String,
    userId: String,
    viewId: String
): RawUploadUrlResponse = withContext(Dispatchers.IO) {
    Log.d("R2UploadService", "Getting RAW upload URL for $photoId.$extension")

    val metadata = JSONObject().apply {
        put("userId", userId)
        put("viewId", viewId)
        put("photoId", photoId)
        // Lowercasing means mixed-case input such as "Raw" is sent as "raw"; nothing else about
        // the extension is changed, so a leading dot would be sent as given.
        put("extension", extension.lowercase())
    }

    val request = Request.Builder()
        .url("https://thumbnail-worker.example/get-raw-upload-url")
        .post(metadata.toString().toRequestBody("application/json".toMediaType()))
        .build()

    try {
        // execute() blocks, hence the IO dispatcher; use closes the response whether this block
        // returns or throws.
        service.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()

            if (!response.isSuccessful) {
                val errorMessage = service.parseError(responseBody)
                Log.e("R2UploadService", "get-raw-upload-url failed: ${response.code} - $errorMessage")
                // Only codes of 500 and above are retryable here, so a 404 or 403 ends the
                // attempt, unlike in confirmUpload where 404 is retried.
                throw R2UploadException(
                    "Failed to get RAW upload URL: ${response.code} - $errorMessage",
                    httpCode = response.code,
                    isRetryable = response.code >= 500
                )
            }

            // A successful status with no body is treated as transient and given httpCode 0.
            if (responseBody == null) {
                throw R2UploadException(
                    "Empty response from get-raw-upload-url",
                    httpCode = 0,
                    isRetryable = true
                )
            }

            val json = JSONObject(responseBody)
            // Each field is read with getString, so a missing key throws JSONException, which the
            // IOException catch does not handle; expiresAt is passed on as the raw string,
            // unparsed.
            RawUploadUrlResponse(
                uploadUrl = json.getString("uploadUrl"),
                rawPath = json.getString("rawPath"),
                expiresAt = json.getString("expiresAt")
            )
        }
    } catch (e: IOException) {
        Log.e("R2UploadService", "Network error getting RAW upload URL", e)
        // Network failures map to httpCode 0 and are always retryable.
        throw R2UploadException("Network error: ${e.message}", httpCode = 0, isRetryable = true, cause = e)
    }
}
