package com.gallenex.app.service

import android.util.Log

import com.gallenex.app.upload.UploadQueueManager

import kotlinx.coroutines.flow.FlowCollector

private const val TAG = "CaptureService"

/**
 * Collector for upload completion metrics.
 */
internal class UploadMetricsCollector(
    private val service: CaptureService
) : FlowCollector<UploadQueueManager.UploadMetrics> {
    override suspend fun emit(metrics: UploadQueueManager.UploadMetrics) {
        // Only process bandwidth test metrics if we have a pending test OR if it's marked as test upload
        if (service.pendingBandwidthTest || metrics.isTestUpload) {
            Log.i(TAG, "Upload completed for bandwidth test: ${metrics.uploadTimeMs}ms, ${metrics.fileSizeBytes} bytes")
            service.completeBandwidthTest(metrics.uploadTimeMs, metrics.fileSizeBytes)
        }
    }
}
