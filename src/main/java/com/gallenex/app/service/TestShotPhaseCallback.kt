package com.gallenex.app.service

/**
 * Callback for test shot phase updates.
 * Persists phase changes via the test shot repository.
 */
internal class TestShotPhaseCallback(
    private val service: CaptureService,
) : (String) -> Unit {
    override fun invoke(phase: String) {
        // runBlocking blocks the calling thread until the phase is saved, because this callback is
        // a plain non-suspending function.
        kotlinx.coroutines.runBlocking {
            service.testShotRepository.updateTestShotPhase(phase)
        }
    }
}
