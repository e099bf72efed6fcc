/*
 * Requests a pre-signed upload URL for one photo by POSTing the user, view and photo ids as JSON
 * to a fixed worker endpoint. It then builds an UploadUrlResponse from the reply's uploadUrl,
 * originalPath and expiresAt fields. The service supplies the HTTP client and the error-body
 * parser. HTTP failures, a null body and I/O errors all surface as R2UploadException.
 */
package com.gallenex.app.upload

import android.util.Log
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Fetch pre-signed upload URL from Cloudflare Worker
 */
internal suspend fun fetchUploadUrl(
    service: R2UploadService,
    photoId: String,
    userId: String,
    viewId: String
): R2UploadService.UploadUrlResponse {
    Log.d("R2UploadService", "Getting upload URL for $photoId")

    val requestJson = JSONObject().apply {
        put("userId", userId)
        put("viewId", viewId)
        put("photoId", photoId)
    }

    val request = Request.Builder()
        .url("https://thumbnail-worker.uploads.example/get-upload-url")
        .post(requestJson.toString().toRequestBody("application/json".toMediaType()))
        .build()

    return try {
        // execute blocks the calling thread, and use closes the response. The body is read before
        // the status check so that parseError can read it on failure.
        service.client.newCall(request).execute().use { response ->
            val body = response.body?.string()

            if (!response.isSuccessful) {
                val errorMsg = service.parseError(body)
                Log.e("R2UploadService", "get-upload-url failed: ${response.code} - $errorMsg")
                // The third argument is true only for status codes of 500 or more, so 503 gives
                // true and 404 gives false.
                throw R2UploadException("Failed to get upload URL: ${response.code} - $errorMsg", response.code, response.code >= 500)
            }

            if (body == null) {
                throw R2UploadException("Empty response from get-upload-url", 0, true)
            }

            // getString throws JSONException if any of the three fields is missing, and that
            // exception is not caught here.
            val json = JSONObject(body)
            R2UploadService.UploadUrlResponse(
                uploadUrl = json.getString("uploadUrl"),
                originalPath = json.getString("originalPath"),
                expiresAt = json.getString("expiresAt")
            )
        }
    } catch (e: IOException) {
        Log.e("R2UploadService", "Network error getting upload URL", e)
        throw R2UploadException("Network error: ${e.message}", 0, true, e)
    }
}
