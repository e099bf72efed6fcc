/*
 * Defines the closed set of failures a camera operation can raise, as exceptions carrying a
 * message and, for operation failures, an optional underlying cause passed on to Exception.
 * Because the class is sealed, a `when` over DslrError can cover every case without an else
 * branch.
 */
package com.gallenex.camera.dslr.api

/**
 * Overriding message as a non-null String means every subclass must supply one, through its own
 * default or the caller.
 */
sealed class DslrError(
    override val message: String,
    override val cause: Throwable? = null
) : Exception(message, cause) {

    class PermissionDenied(
        message: String = "USB permission denied"
    ) : DslrError(message)

    class NotConnected(
        message: String = "No camera connected"
    ) : DslrError(message)

    class CaptureFailed(
        message: String,
        cause: Throwable? = null
    ) : DslrError(message, cause)

    class DownloadFailed(
        message: String,
        cause: Throwable? = null
    ) : DslrError(message, cause)

    class DeleteFailed(
        message: String,
        cause: Throwable? = null
    ) : DslrError(message, cause)

    class ParameterReadFailed(
        message: String,
        cause: Throwable? = null
    ) : DslrError(message, cause)

    class Disconnected(
        message: String = "Camera disconnected"
    ) : DslrError(message)

    class Timeout(
        message: String = "Operation timed out"
    ) : DslrError(message)

    /**
     * Both USB identifiers stay readable as properties, but the default message shows only the
     * vendor id.
     */
    class UnsupportedVendor(
        val vendorId: Int,
        val productId: Int,
        message: String = "Unsupported camera vendor: $vendorId"
    ) : DslrError(message)

    class SessionFailed(
        message: String,
        cause: Throwable? = null
    ) : DslrError(message, cause)

    class NotReady(
        message: String = "Camera not ready"
    ) : DslrError(message)

    /**
     * The default message tells the user which setting to change, not just that the mode is wrong.
     */
    class WrongUsbMode(
        message: String = "Camera is in Mass Storage mode. Change USB setting to PTP/MTP for photo transfer."
    ) : DslrError(message)

    /**
     * Catch-all for failures that fit none of the other subclasses.
     */
    class Unknown(
        message: String,
        cause: Throwable? = null
    ) : DslrError(message, cause)
}
