/*
 * Forwards each non-null bandwidth test command to the capture service, but skips any command that
 * arrives while a test is already running.
 */
package com.gallenex.app.service

import android.util.Log

import com.gallenex.app.data.model.BandwidthTestCommand

import kotlinx.coroutines.flow.FlowCollector

private const val TAG = "CaptureService"

/**
 * Collector for bandwidth test commands.
 */
internal class BandwidthTestCommandCollector(
    private val service: CaptureService
) : FlowCollector<BandwidthTestCommand?> {
    override suspend fun emit(command: BandwidthTestCommand?) {
        // A null value, or a command received mid-test, is dropped rather than queued.
        if (command != null && !service.bandwidthTestInProgress) {
            Log.i(TAG, "Bandwidth test command received")
            service.handleBandwidthTestCommand()
        }
    }
}
