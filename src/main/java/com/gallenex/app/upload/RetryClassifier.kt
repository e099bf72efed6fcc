/*
 * Sorts upload exceptions into RETRY or PERMANENT and turns them into user-facing text. classify
 * looks at the exception and then at its direct cause only. R2UploadException follows its own
 * isRetryable flag, StorageException follows a table of error codes, network errors retry, and
 * anything unmatched also retries. isAuthError and isQuotaError check the same two levels, while
 * getErrorDescription follows the whole cause chain.
 */
package com.gallenex.app.upload

import com.google.firebase.storage.StorageException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Classifies errors as retryable or permanent/user-action.
 * Includes R2-specific error handling.
 */
object RetryClassifier {

    enum class ErrorType {
        RETRY,      // Transient — will retry silently
        PERMANENT   // User must take action
    }

    /**
     * Branches are tested in order and the first match wins, so R2UploadException is checked ahead
     * of the network cases and its own flag decides.
     */
    fun classify(e: Exception): ErrorType = when {
        // R2 upload exceptions carry their own retryability flag
        e is R2UploadException -> if (e.isRetryable) ErrorType.RETRY else ErrorType.PERMANENT

        // Network errors always retry (covers R2 network failures)
        e is IOException          -> ErrorType.RETRY
        e is SocketTimeoutException -> ErrorType.RETRY
        e is UnknownHostException  -> ErrorType.RETRY
        e is SSLException          -> ErrorType.RETRY

        // StorageException is not caught by the network branches, so its error code decides
        // through classifyStorageException.
        e is StorageException -> classifyStorageException(e)

        // Check wrapped exceptions for R2 and network causes
        e.cause is R2UploadException -> {
            val r2e = e.cause as R2UploadException
            if (r2e.isRetryable) ErrorType.RETRY else ErrorType.PERMANENT
        }
        e.cause is IOException -> ErrorType.RETRY
        e.cause is StorageException -> classifyStorageException(e.cause as StorageException)

        // Default: assume retryable
        else -> ErrorType.RETRY
    }

    /**
     * Any error code not listed, including ones the library may add later, falls to RETRY.
     */
    private fun classifyStorageException(e: StorageException): ErrorType = when (e.errorCode) {
        // Retryable
        StorageException.ERROR_RETRY_LIMIT_EXCEEDED  -> ErrorType.RETRY
        StorageException.ERROR_CANCELED               -> ErrorType.RETRY  // user cancel = retry later
        StorageException.ERROR_UNKNOWN                -> ErrorType.RETRY

        // Permanent
        StorageException.ERROR_QUOTA_EXCEEDED         -> ErrorType.PERMANENT
        StorageException.ERROR_NOT_AUTHENTICATED      -> ErrorType.PERMANENT
        StorageException.ERROR_NOT_AUTHORIZED         -> ErrorType.PERMANENT
        StorageException.ERROR_OBJECT_NOT_FOUND       -> ErrorType.PERMANENT
        StorageException.ERROR_BUCKET_NOT_FOUND       -> ErrorType.PERMANENT
        StorageException.ERROR_PROJECT_NOT_FOUND      -> ErrorType.PERMANENT
        StorageException.ERROR_INVALID_CHECKSUM       -> ErrorType.PERMANENT

        // Default: retry
        else -> ErrorType.RETRY
    }

    /**
     * The recursive call receives the cause, which is a StorageException, so it returns at the
     * first check; this examines at most two levels.
     */
    fun isAuthError(e: Exception): Boolean {
        if (e is StorageException) return e.errorCode == StorageException.ERROR_NOT_AUTHENTICATED ||
                e.errorCode == StorageException.ERROR_NOT_AUTHORIZED
        if (e.cause is StorageException) return isAuthError(e.cause as StorageException)
        return false
    }

    fun isQuotaError(e: Exception): Boolean {
        if (e is StorageException) return e.errorCode == StorageException.ERROR_QUOTA_EXCEEDED
        if (e.cause is StorageException) return isQuotaError(e.cause as StorageException)
        return false
    }

    /**
     * Unlike classify, this recurses down the full cause chain until it reaches a known type, then
     * falls back to the message or "Unknown error" at an exception with no cause.
     */
    fun getErrorDescription(e: Exception): String = when (e) {
        // R2-specific error descriptions
        is R2UploadException -> getR2ErrorDescription(e)
        is StorageException -> getStorageErrorDescription(e)
        is SocketTimeoutException -> "Connection timed out"
        is UnknownHostException -> "No internet connection"
        is SSLException -> "Secure connection failed"
        is IOException -> "Network error: ${e.message}"
        else -> {
            if (e.cause != null) getErrorDescription(e.cause as Exception)
            else e.message ?: "Unknown error"
        }
    }

    /**
     * The text follows the codes set in uploadToR2Request: 0 means no HTTP response, so the
     * message is shown. For example, 503 gives "R2 server error - will retry", while 429 falls to
     * the else branch, becoming "R2 error (HTTP 429): " followed by the exception's message.
     */
    private fun getR2ErrorDescription(e: R2UploadException): String = when (e.httpCode) {
        403  -> "Permission denied - invalid upload signature"
        404  -> "File not found in R2 storage"
        400  -> "Bad request - upload URL may have expired"
        500, 502, 503, 504 -> "R2 server error - will retry"
        0    -> e.message ?: "R2 upload error"
        else -> "R2 error (HTTP ${e.httpCode}): ${e.message}"
    }

    /**
     * Codes not listed show the exception's message, or the numeric code if there is no message.
     */
    private fun getStorageErrorDescription(e: StorageException): String = when (e.errorCode) {
        StorageException.ERROR_NOT_AUTHENTICATED -> "Not authenticated - please login again"
        StorageException.ERROR_NOT_AUTHORIZED    -> "Permission denied"
        StorageException.ERROR_BUCKET_NOT_FOUND  -> "Storage bucket not found"
        StorageException.ERROR_OBJECT_NOT_FOUND  -> "Storage path not found"
        StorageException.ERROR_PROJECT_NOT_FOUND -> "Project not found"
        StorageException.ERROR_QUOTA_EXCEEDED    -> "Storage quota exceeded"
        StorageException.ERROR_RETRY_LIMIT_EXCEEDED -> "Upload failed - will retry"
        StorageException.ERROR_INVALID_CHECKSUM  -> "File corrupted during upload"
        StorageException.ERROR_CANCELED          -> "Upload cancelled"
        else -> e.message ?: "Storage error (code: ${e.errorCode})"
    }
}
