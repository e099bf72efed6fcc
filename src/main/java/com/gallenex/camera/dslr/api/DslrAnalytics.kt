/*
 * Receives analytics events for camera connections, unknown models, captures and connection
 * errors, each keyed by USB vendor and product ids. Implementations decide where the events go;
 * the companion's NOOP instance discards them all.
 */
package com.gallenex.camera.dslr.api

interface DslrAnalytics {
    fun logCameraConnected(
        vendorId: Int,
        productId: Int,
        vendorName: String,
        modelName: String,
        dbModelName: String?,
        isKnownModel: Boolean,
        quirks: List<String>,
    )

    fun logUnknownCamera(
        vendorId: Int,
        productId: Int,
        vendorName: String,
        modelName: String,
    )

    /**
     * errorType defaults to null, so a successful capture can omit it; NOOP's override lists the
     * parameter without a default because Kotlin overrides inherit the interface's defaults.
     */
    fun logCapture(
        vendorId: Int,
        productId: Int,
        success: Boolean,
        durationMs: Long,
        hasRaw: Boolean,
        errorType: String? = null,
    )

    fun logConnectionError(
        vendorId: Int,
        productId: Int,
        errorType: String,
        errorMessage: String,
    )

    companion object {
        // Shared do-nothing instance, used as the factory's default so callers without analytics
        // need not supply one.
        val NOOP: DslrAnalytics = object : DslrAnalytics {
            override fun logCameraConnected(
                vendorId: Int, productId: Int, vendorName: String, modelName: String,
                dbModelName: String?, isKnownModel: Boolean, quirks: List<String>,
            ) {}
            override fun logUnknownCamera(
                vendorId: Int, productId: Int, vendorName: String, modelName: String,
            ) {}
            override fun logCapture(
                vendorId: Int, productId: Int, success: Boolean, durationMs: Long,
                hasRaw: Boolean, errorType: String?,
            ) {}
            override fun logConnectionError(
                vendorId: Int, productId: Int, errorType: String, errorMessage: String,
            ) {}
        }
    }
}
