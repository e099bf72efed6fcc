package com.gallenex.app.service

import android.util.Log

import com.gallenex.app.data.model.TestSuiteCommand
import com.gallenex.app.data.model.TestSuiteStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private const val TAG = "CaptureService"

/**
 * Collector for remote test suite commands.
 */
internal class TestSuiteCommandCollector(
    private val service: CaptureService
) : FlowCollector<TestSuiteCommand?> {
    override suspend fun emit(command: TestSuiteCommand?) {
        // Only pending commands are handled; null is ignored
        if (command != null && command.status == TestSuiteStatus.PENDING) {
            // Deduplicate by timestamp to prevent processing the same command twice
            val requestedAtMs = command.requestedAt.seconds * 1000
            if (requestedAtMs != service.lastProcessedTestSuiteTimestamp) {
                Log.d(TAG, "Remote test suite command received")
                // The timestamp is recorded before the launch, so a re-emission arriving while the
                // suite still runs is skipped.
                service.lastProcessedTestSuiteTimestamp = requestedAtMs
                service.serviceScope.launch {
                    service.runRemoteTestSuiteCommand()
                }
            }
        }
    }
}
