package com.gallenex.app.worker

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.gallenex.app.di.AppModule
import com.gallenex.app.service.CaptureService

import dagger.hilt.android.EntryPointAccessors

import java.util.concurrent.TimeUnit

/**
 * Periodic watchdog: starts [CaptureService] again when the device is paired (a view token is
 * stored) and the service is not running, e.g. after the system killed the process.
 */
class ServiceCheckWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    companion object {
        private const val TAG = "ServiceCheckWorker"
        private const val WORK_NAME = "service_check"

        /**
         * Unique periodic work with KEEP, so calling this on every app start keeps one schedule.
         * Throws IllegalStateException when WorkManager is not initialized.
         */
        fun schedulePeriodicCheck(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval; shorter intervals are raised
            // to it.
            val request = PeriodicWorkRequestBuilder<ServiceCheckWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }

    override fun doWork(): Result {
        // WorkManager creates this worker without Hilt, so its dependencies are taken from the
        // application's entry points.
        val tokenRepository = EntryPointAccessors.fromApplication(
            applicationContext,
            AppModule.TokenRepositoryEntryPoint::class.java
        ).tokenRepository()
        val remoteLogger = EntryPointAccessors.fromApplication(
            applicationContext,
            AppModule.RemoteLoggerEntryPoint::class.java
        ).remoteLogger()

        // An unpaired device has nothing to capture for.
        if (!tokenRepository.hasToken()) {
            remoteLogger.d(TAG, "No token stored, service check skipped")
            return Result.success()
        }

        // Checked first, so a running service is not started a second time.
        if (CaptureService.isRunning()) {
            remoteLogger.d(TAG, "CaptureService running")
            return Result.success()
        }

        remoteLogger.w(TAG, "CaptureService not running, starting it")
        return try {
            CaptureService.start(applicationContext)
            Result.success()
        } catch (e: Exception) {
            // Background foreground-service starts can be refused; the next period tries again.
            remoteLogger.e(TAG, "Failed to start CaptureService", e)
            // A failed run does not end the periodic schedule; the next period runs the check
            // again.
            Result.failure()
        }
    }
}
