package com.gallenex.app.worker

import androidx.work.Configuration
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * Gives each test its own WorkManager (in-memory database, work run on the calling thread) and
 * takes it away afterwards, since WorkManager's instance is process-wide and outlives each
 * Robolectric application.
 */
class TestWorkManagerRule : ExternalResource() {
    override fun before() {
        // Used for both executors, so no background thread outlives a test.
        val direct = Executor { it.run() }
        val configuration = Configuration.Builder()
            .setExecutor(direct)
            .setTaskExecutor(direct)
            .build()
        // From now on, WorkManager.getInstance returns this instance.
        WorkManagerImpl.setDelegate(
            TestWorkManagerImpl(
                RuntimeEnvironment.getApplication(),
                configuration,
                WorkManagerTaskExecutor(configuration.taskExecutor)
            )
        )
    }

    override fun after() {
        // Cleared so the next test installs a fresh instance instead of reusing one bound to an
        // old application.
        WorkManagerImpl.setDelegate(null)
    }
}
