package com.gallenex.app.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.gallenex.app.di.AppModule
import com.gallenex.app.update.OtaUpdateManager

import dagger.hilt.android.EntryPointAccessors

/**
 * Runs one OTA check and install from the cached `config/mobile` document. Enqueued by the
 * restart command on a device-owner device (input "manual" = true).
 */
class OtaCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "OtaCheckWorker"
    }

    override suspend fun doWork(): Result {
        val manual = inputData.getBoolean("manual", false)
        // WorkManager creates this worker without Hilt, so its dependencies are taken from the
        // application's entry points.
        val configRepository = EntryPointAccessors.fromApplication(
            applicationContext,
            AppModule.ConfigRepositoryEntryPoint::class.java
        ).configRepository()
        val remoteLogger = EntryPointAccessors.fromApplication(
            applicationContext,
            AppModule.RemoteLoggerEntryPoint::class.java
        ).remoteLogger()

        // Uses the cached config; nothing is fetched from the server here.
        val config = configRepository.getCurrentConfig()
        remoteLogger.i(TAG, "OTA check (manual=$manual): otaVersionCode=${config.otaVersionCode}")

        val result = OtaUpdateManager(applicationContext).checkAndInstallUpdate(config)
        remoteLogger.i(TAG, "OTA check result: $result")

        // Only Error and DownloadFailed mark the work failed, and failure() is not retried. Every
        // other result, including no update found, counts as success.
        return when (result) {
            is OtaUpdateManager.UpdateResult.Error,
            OtaUpdateManager.UpdateResult.DownloadFailed -> Result.failure()
            else -> Result.success()
        }
    }
}
