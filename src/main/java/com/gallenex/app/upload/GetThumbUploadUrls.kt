/*
 * Asks the worker for presigned upload URLs for the 200, 400, 1920 and 3840 thumbnail sizes of one
 * photo. It returns each URL paired with its storage path, plus one expiry string shared by all of
 * them. The request runs on Dispatchers.IO through service.client. Failures surface as
 * R2UploadException, retryable for 5xx statuses, an empty body or an IOException.
 */
package com.gallenex.app.upload

import android.util.Log

import java.io.IOException

import com.gallenex.app.upload.R2UploadService.ThumbUploadUrlsResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

import org.json.JSONObject

/**
 * Requests presigned URLs for the four thumbnail variants.
 */
internal suspend fun getThumbUploadUrls(
    service: R2UploadService,
    photoId: String,
    userId: String,
    viewId: String
): ThumbUploadUrlsResponse = withContext(Dispatchers.IO) {
    Log.d("R2UploadService", "Getting thumbnail upload URLs for $photoId")

    val metadata = JSONObject().apply {
        put("userId", userId)
        put("viewId", viewId)
        // No size list is sent; the four variants are fixed by the keys read from the reply below.
        put("photoId", photoId)
    }

    val request = Request.Builder()
        .url("https://thumbnail-worker.example/get-thumb-upload-urls")
        .post(metadata.toString().toRequestBody("application/json".toMediaType()))
        .build()

    try {
        // execute() blocks, hence the IO dispatcher; use closes the response whether this block
        // returns or throws.
        service.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()

            if (!response.isSuccessful) {
                val errorMessage = service.parseError(responseBody)
                Log.e("R2UploadService", "get-thumb-upload-urls failed: ${response.code} - $errorMessage")
                // A 404 or any other 4xx is final here; only 500 and above is marked retryable.
                throw R2UploadException(
                    "Failed to get thumbnail upload URLs: ${response.code} - $errorMessage",
                    httpCode = response.code,
                    isRetryable = response.code >= 500
                )
            }

            // A null body after a 2xx is treated as retryable with httpCode 0.
            if (responseBody == null) {
                throw R2UploadException(
                    "Empty response from get-thumb-upload-urls",
                    httpCode = 0,
                    isRetryable = true
                )
            }

            val json = JSONObject(responseBody)
            // All nine keys are required, and a single missing one throws JSONException past the
            // IOException catch. Only one expiresAt is read, so all eight URL and path pairs share
            // the same expiry.
            ThumbUploadUrlsResponse(
                thumb200Url = json.getString("thumb200Url"),
                thumb400Url = json.getString("thumb400Url"),
                thumb1920Url = json.getString("thumb1920Url"),
                thumb3840Url = json.getString("thumb3840Url"),
                thumb200Path = json.getString("thumb200Path"),
                thumb400Path = json.getString("thumb400Path"),
                thumb1920Path = json.getString("thumb1920Path"),
                thumb3840Path = json.getString("thumb3840Path"),
                expiresAt = json.getString("expiresAt")
            )
        }
    } catch (e: IOException) {
        Log.e("R2UploadService", "Network error getting thumbnail upload URLs", e)
        throw R2UploadException("Network error: ${e.message}", httpCode = 0, isRetryable = true, cause = e)
    }
}
