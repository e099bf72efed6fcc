/*
 * Starts a remote test shot on the capture service's scope for each pending command, skipping any
 * whose request time matches the last one handled.
 */
package com.gallenex.app.service

import com.gallenex.app.data.model.TestShotCommand
import com.gallenex.app.data.model.TestShotStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TestShotCommandCollector(
    private val service: CaptureService,
) : FlowCollector<TestShotCommand?> {
    override suspend fun emit(
        command: TestShotCommand?,
    ) {
        if (command != null && command.status == TestShotStatus.PENDING) {
            // Whole seconds times 1000, so 12 s gives 12000. Sub-second parts are dropped.
            val commandTimestamp = command.requestedAt.seconds * 1000
            if (commandTimestamp != service.lastProcessedTestShotTimestamp) {
                android.util.Log.d("CaptureService", "Remote test shot command received")
                // This is stored before launching, so a re-emission during the shot is skipped.
                service.lastProcessedTestShotTimestamp = commandTimestamp
                service.serviceScope.launch {
                    service.handleRemoteTestShot()
                }
            }
        }
    }
}
