/*
 * PhotoMetadata is an immutable record of one upload queue entry, saved as "<photoId>.json" in a
 * given directory. toJson writes fixed keys and nests the camera settings in a sub-object.
 * fromJson reads them back: userId, viewId, photoId and capturedAtMillis are required, and every
 * other key has a default. withRetry and asPermanentlyFailed return new copies, which are
 * persisted only when saveToFile is called on them. saveToFile and fromFile catch any exception
 * and return null.
 */
package com.gallenex.app.upload

import android.util.Log
import com.gallenex.app.data.model.CameraSettings
import java.io.File
import org.json.JSONObject

/**
 * Metadata for an upload queue entry.
 *
 * Stored as a JSON file named after the photo id.
 */
data class PhotoMetadata(
    val userId: String,
    val viewId: String,
    val photoId: String,
    val capturedAtMillis: Long,
    val cameraSettings: CameraSettings,
    val hasDng: Boolean = false,
    val retryCount: Int = 0,
    val lastError: String? = null,
    val failedPermanently: Boolean = false
) {
    /**
     * Converts to JSON format for file storage.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put(KEY_USER_ID, userId)
            put(KEY_VIEW_ID, viewId)
            put(KEY_PHOTO_ID, photoId)
            put(KEY_CAPTURED_AT, capturedAtMillis)
            put(KEY_HAS_DNG, hasDng)
            put(KEY_RETRY_COUNT, retryCount)
            put(KEY_CAMERA_SETTINGS, JSONObject().apply {
                put(KEY_LENS, cameraSettings.lens)
                put(KEY_FOCUS_MODE, cameraSettings.focusMode)
                // JSONObject stores these floats as Double; fromJson narrows them back with
                // toFloat, so a value such as 0.5f round-trips unchanged.
                put(KEY_MANUAL_FOCUS_DISTANCE, cameraSettings.manualFocusDistance.toDouble())
                put(KEY_EV_COMPENSATION, cameraSettings.evCompensation.toDouble())
                put(KEY_HDR_MODE, cameraSettings.hdrMode)
                put(KEY_JPEG_QUALITY, cameraSettings.jpegQuality)
                put(KEY_RAW_ENABLED, cameraSettings.rawEnabled)
            })
            // The key is omitted when lastError is null. fromJson maps an absent or empty value
            // back to null, so an empty-string error reads back as null.
            if (lastError != null) {
                put(KEY_LAST_ERROR, lastError)
            }
            // The key is written only when the flag is true; an absent key reads back as false.
            if (failedPermanently) {
                put(KEY_FAILED_PERMANENTLY, true)
            }
        }
    }

    /**
     * Saves metadata to a JSON file.
     *
     * @param directory Directory to save the file in
     * @return The saved file, or null if save failed
     */
    fun saveToFile(directory: File): File? {
        return try {
            // The name depends only on photoId, so saving an updated copy overwrites the earlier
            // file for that photo.
            val file = File(directory, "$photoId.json")
            // toString(2) pretty-prints with two-space indentation, and writeText replaces the
            // whole file contents.
            file.writeText(toJson().toString(2))
            Log.d(TAG, "Saved metadata: ${file.name}")
            file
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save metadata for $photoId", e)
            null
        }
    }

    /**
     * Creates a copy with incremented retry count and new error.
     */
    fun withRetry(error: String?): PhotoMetadata {
        // retryCount goes up by one and lastError is replaced, even by null. For example,
        // retryCount 2 with withRetry("timeout") gives 3 and "timeout". failedPermanently is left
        // as it was.
        return copy(retryCount = retryCount + 1, lastError = error)
    }

    /**
     * Creates a copy marked as permanently failed.
     */
    fun asPermanentlyFailed(error: String): PhotoMetadata {
        // retryCount is kept, so the count reflects only the attempts made before the permanent
        // failure.
        return copy(lastError = error, failedPermanently = true)
    }

    companion object {
        private const val TAG = "PhotoMetadata"

        // JSON keys
        private const val KEY_USER_ID = "userId"
        private const val KEY_VIEW_ID = "viewId"
        private const val KEY_PHOTO_ID = "photoId"
        private const val KEY_CAPTURED_AT = "capturedAtMillis"
        private const val KEY_HAS_DNG = "hasDng"
        private const val KEY_RETRY_COUNT = "retryCount"
        private const val KEY_LAST_ERROR = "lastError"
        private const val KEY_FAILED_PERMANENTLY = "failedPermanently"
        private const val KEY_CAMERA_SETTINGS = "cameraSettings"
        private const val KEY_LENS = "lens"
        private const val KEY_FOCUS_MODE = "focusMode"
        private const val KEY_MANUAL_FOCUS_DISTANCE = "manualFocusDistance"
        private const val KEY_EV_COMPENSATION = "evCompensation"
        private const val KEY_HDR_MODE = "hdrMode"
        private const val KEY_JPEG_QUALITY = "jpegQuality"
        private const val KEY_RAW_ENABLED = "rawEnabled"

        /**
         * Creates PhotoMetadata from JSON.
         */
        fun fromJson(json: JSONObject): PhotoMetadata {
            // optJSONObject yields null when the key is missing or not an object. In that case the
            // no-argument CameraSettings constructor supplies every setting.
            val settingsJson = json.optJSONObject(KEY_CAMERA_SETTINGS)
            val cameraSettings = if (settingsJson != null) {
                // Each setting missing from the nested object falls back to the literal default
                // passed here.
                CameraSettings(
                    lens = settingsJson.optString(KEY_LENS, "wide"),
                    focusMode = settingsJson.optString(KEY_FOCUS_MODE, "manual"),
                    manualFocusDistance = settingsJson.optDouble(KEY_MANUAL_FOCUS_DISTANCE, 0.0).toFloat(),
                    evCompensation = settingsJson.optDouble(KEY_EV_COMPENSATION, 0.0).toFloat(),
                    hdrMode = settingsJson.optString(KEY_HDR_MODE, "off"),
                    jpegQuality = settingsJson.optString(KEY_JPEG_QUALITY, "good"),
                    rawEnabled = settingsJson.optBoolean(KEY_RAW_ENABLED, false)
                )
            } else {
                CameraSettings()
            }

            // getString and getLong throw JSONException when a required key is absent; fromFile
            // turns that into null.
            return PhotoMetadata(
                userId = json.getString(KEY_USER_ID),
                viewId = json.getString(KEY_VIEW_ID),
                photoId = json.getString(KEY_PHOTO_ID),
                capturedAtMillis = json.getLong(KEY_CAPTURED_AT),
                cameraSettings = cameraSettings,
                hasDng = json.optBoolean(KEY_HAS_DNG, false),
                retryCount = json.optInt(KEY_RETRY_COUNT, 0),
                lastError = json.optString(KEY_LAST_ERROR, "").takeIf { it.isNotEmpty() },
                failedPermanently = json.optBoolean(KEY_FAILED_PERMANENTLY, false)
            )
        }

        /**
         * Loads metadata from a JSON file.
         *
         * @param file The JSON file to load
         * @return PhotoMetadata if successful, null otherwise
         */
        fun fromFile(file: File): PhotoMetadata? {
            return try {
                // The whole file is read as text. Malformed JSON and missing required keys both
                // end in the catch below.
                val json = JSONObject(file.readText())
                fromJson(json)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse metadata from ${file.name}", e)
                null
            }
        }
    }
}
