/*
 * Turns DSLR camera events from the DslrAnalytics interface into Firebase Analytics events. Each
 * method writes a logcat line, builds a new Bundle of parameters, and passes it to
 * FirebaseAnalytics.logEvent under one of four fixed event names. Every event carries the vendor
 * and product IDs formatted the same way, as "0x" plus uppercase hex, so events can be matched on
 * them. The only state is the injected FirebaseAnalytics instance, so the methods need no
 * particular call order.
 */
package com.gallenex.app.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.gallenex.camera.dslr.api.DslrAnalytics

/**
 * Firebase Analytics implementation for DSLR events.
 *
 * Logs key events to Firebase Analytics:
 * - Camera connections (known and unknown models)
 * - Connection errors
 * - Capture events with success/failure
 *
 * Privacy: All logs only contain device metadata (vendor ID, product ID, model names).
 * No personal data or stable identifiers (serial numbers) are logged.
 *
 * @param analytics Firebase Analytics instance
 */
class FirebaseDslrAnalytics(
    private val analytics: FirebaseAnalytics
) : DslrAnalytics {

    /**
     * These strings are the event and parameter keys sent to Firebase, so renaming a value changes
     * what is reported.
     */
    companion object {
        private const val TAG = "FirebaseDslrAnalytics"

        // Event names
        private const val EVENT_CAMERA_CONNECTED = "dslr_camera_connected"
        private const val EVENT_UNKNOWN_CAMERA = "dslr_unknown_camera"
        private const val EVENT_CONNECTION_ERROR = "dslr_connection_error"
        private const val EVENT_CAPTURE = "dslr_capture"

        // Parameter names
        private const val PARAM_VENDOR_ID = "vendor_id"
        private const val PARAM_PRODUCT_ID = "product_id"
        private const val PARAM_VENDOR_NAME = "vendor_name"
        private const val PARAM_MODEL_NAME = "model_name"
        private const val PARAM_DB_MODEL_NAME = "db_model_name"
        private const val PARAM_IS_KNOWN = "is_known"
        private const val PARAM_QUIRKS = "quirks"
        private const val PARAM_ERROR_TYPE = "error_type"
        private const val PARAM_ERROR_MESSAGE = "error_message"
        private const val PARAM_SUCCESS = "success"
        private const val PARAM_DURATION_MS = "duration_ms"
        private const val PARAM_HAS_RAW = "has_raw"
    }

    override fun logCameraConnected(
        vendorId: Int,
        productId: Int,
        vendorName: String,
        modelName: String,
        dbModelName: String?,
        isKnownModel: Boolean,
        quirks: List<String>
    ) {
        Log.d(TAG, "Camera connected: $vendorName $modelName (known=$isKnownModel)")

        val params = Bundle().apply {
            // The hex is not zero-padded: for example, vendorId 1193 becomes "4a9" from
            // toString(16) and then "0x4A9".
            putString(PARAM_VENDOR_ID, "0x${vendorId.toString(16).uppercase()}")
            putString(PARAM_PRODUCT_ID, "0x${productId.toString(16).uppercase()}")
            putString(PARAM_VENDOR_NAME, vendorName)
            putString(PARAM_MODEL_NAME, modelName)
            // A null dbModelName is still written under its key as a null value rather than being
            // left out.
            putString(PARAM_DB_MODEL_NAME, dbModelName)
            putBoolean(PARAM_IS_KNOWN, isKnownModel)
            // Quirks are flattened to one comma-separated string, and an empty list gives an empty
            // string.
            putString(PARAM_QUIRKS, quirks.joinToString(","))
        }

        analytics.logEvent(EVENT_CAMERA_CONNECTED, params)
    }

    override fun logUnknownCamera(
        vendorId: Int,
        productId: Int,
        vendorName: String,
        modelName: String
    ) {
        // This logcat line prints lowercase hex, while the event parameters below use uppercase.
        Log.w(TAG, "Unknown camera: $vendorName $modelName (vendorId=0x${vendorId.toString(16)}, productId=0x${productId.toString(16)})")

        val params = Bundle().apply {
            putString(PARAM_VENDOR_ID, "0x${vendorId.toString(16).uppercase()}")
            putString(PARAM_PRODUCT_ID, "0x${productId.toString(16).uppercase()}")
            putString(PARAM_VENDOR_NAME, vendorName)
            putString(PARAM_MODEL_NAME, modelName)
        }

        analytics.logEvent(EVENT_UNKNOWN_CAMERA, params)
    }

    override fun logConnectionError(
        vendorId: Int,
        productId: Int,
        errorType: String,
        errorMessage: String
    ) {
        Log.e(TAG, "Connection error: $errorType - $errorMessage")

        val params = Bundle().apply {
            putString(PARAM_VENDOR_ID, "0x${vendorId.toString(16).uppercase()}")
            putString(PARAM_PRODUCT_ID, "0x${productId.toString(16).uppercase()}")
            putString(PARAM_ERROR_TYPE, errorType)
            // Messages of 100 characters or fewer are sent unchanged, and longer ones keep only
            // their first 100 characters.
            putString(PARAM_ERROR_MESSAGE, errorMessage.take(100)) // Firebase limit
        }

        analytics.logEvent(EVENT_CONNECTION_ERROR, params)
    }

    override fun logCapture(
        vendorId: Int,
        productId: Int,
        success: Boolean,
        durationMs: Long,
        hasRaw: Boolean,
        errorType: String?
    ) {
        Log.d(TAG, "Capture: success=$success, duration=${durationMs}ms, hasRaw=$hasRaw")

        val params = Bundle().apply {
            putString(PARAM_VENDOR_ID, "0x${vendorId.toString(16).uppercase()}")
            putString(PARAM_PRODUCT_ID, "0x${productId.toString(16).uppercase()}")
            putBoolean(PARAM_SUCCESS, success)
            // The duration is stored as a long, not as a string like the IDs.
            putLong(PARAM_DURATION_MS, durationMs)
            putBoolean(PARAM_HAS_RAW, hasRaw)
            // When errorType is null, the error_type key is left out of the event entirely, unlike
            // dbModelName in logCameraConnected.
            errorType?.let { putString(PARAM_ERROR_TYPE, it) }
        }

        analytics.logEvent(EVENT_CAPTURE, params)
    }
}
