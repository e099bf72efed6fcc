/*
 * Sends the user, view and photo ids to the worker's confirm-upload endpoint and turns its JSON
 * reply into a ConfirmUploadResponse. Work runs on Dispatchers.IO through service.client, and
 * error bodies go through service.parseError. Every HTTP or network failure leaves as an
 * R2UploadException whose isRetryable flag tells the caller whether to try again.
 */
package com.gallenex.app.upload

import android.util.Log

import java.io.IOException

import com.gallenex.app.upload.R2UploadService.ConfirmUploadResponse
import com.gallenex.app.upload.R2UploadService.PhotoUrls

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

import org.json.JSONObject

/**
 * Tells the worker that the photo upload is done and returns the
 * photo URLs reported back by the worker.
 */
internal suspend fun confirmUpload(
    service: R2UploadService,
    photoId: String,
    userId: String,
    viewId: String
): ConfirmUploadResponse = withContext(Dispatchers.IO) {
    Log.d("R2UploadService", "Confirming upload for $photoId")

    // The reply's photoId is read back separately below and is not compared with the one sent
    // here.
    val metadata = JSONObject().apply {
        put("userId", userId)
        put("viewId", viewId)
        put("photoId", photoId)
    }

    val request = Request.Builder()
        .url("https://thumbnail-worker.example/confirm-upload")
        .post(metadata.toString().toRequestBody("application/json".toMediaType()))
        .build()

    try {
        // execute() blocks the thread, which is why the whole body runs under Dispatchers.IO; use
        // closes the response on every path, including the throws below.
        service.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()

            if (!response.isSuccessful) {
                val errorMessage = service.parseError(responseBody)
                Log.e("R2UploadService", "confirm-upload failed: ${response.code} - $errorMessage")

                // For 404/5xx, treat as retryable
                val retryable = response.code == 404 || response.code >= 500
                // Example: a 404 is retryable here, while the two URL-fetching calls treat it as
                // final; a 400 or 409 is final in all three.
                throw R2UploadException(
                    "Failed to confirm upload: ${response.code} - $errorMessage",
                    httpCode = response.code,
                    isRetryable = retryable
                )
            }

            // An empty body on a successful status still counts as retryable, with httpCode 0
            // marking that no usable HTTP status applies.
            if (responseBody == null) {
                throw R2UploadException(
                    "Empty response from confirm-upload",
                    httpCode = 0,
                    isRetryable = true
                )
            }

            val json = JSONObject(responseBody)
            // getBoolean and getString throw org.json's JSONException when a key is missing or has
            // the wrong type; that is not an IOException, so it passes the catch below unchanged.
            val success = json.getBoolean("success")
            val returnedPhotoId = json.getString("photoId")

            // Parse URLs if present
            val urlsJson = json.optJSONObject("urls")
            // urls is null when the reply has no "urls" object, but once that object is present
            // all five keys must be in it or getString throws.
            val urls = if (urlsJson != null) {
                PhotoUrls(
                    full = urlsJson.getString("full"),
                    thumb200 = urlsJson.getString("thumb200"),
                    thumb400 = urlsJson.getString("thumb400"),
                    thumb1920 = urlsJson.getString("thumb1920"),
                    thumb3840 = urlsJson.getString("thumb3840")
                )
            } else {
                null
            }

            ConfirmUploadResponse(
                success = success,
                photoId = returnedPhotoId,
                urls = urls
            )
        }
    } catch (e: IOException) {
        Log.e("R2UploadService", "Network error confirming upload", e)
        // The original IOException is kept as the cause, and httpCode 0 matches the empty-body
        // case.
        throw R2UploadException("Network error: ${e.message}", httpCode = 0, isRetryable = true, cause = e)
    }
}
