package com.gallenex.app.upload

/**
 * Exception for upload failures with retry classification.
 *
 * @param message Error message
 * @param httpCode HTTP response code
 * @param isRetryable Whether the error is transient and should be retried
 * @param cause Underlying cause
 */
class R2UploadException(
    message: String,
    val httpCode: Int,
    val isRetryable: Boolean,
    cause: Throwable? = null
) : Exception(message, cause)
