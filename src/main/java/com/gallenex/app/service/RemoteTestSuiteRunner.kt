/*
 * Runs the capture service's remote test suite when invoked, without using the given scope.
 */
package com.gallenex.app.service

import kotlinx.coroutines.CoroutineScope

internal class RemoteTestSuiteRunner(
    private val service: CaptureService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, ) {
        service.handleRemoteTestSuite()
    }
}
