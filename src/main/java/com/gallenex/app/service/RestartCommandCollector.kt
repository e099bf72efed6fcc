/*
 * Handles a pending remote restart command by first marking it processing, then choosing between
 * an update check and a process restart. The update path runs only when the app is device owner
 * and the configured OTA version code is above the installed build. That path enqueues a one-off
 * worker flagged as manual and leaves the status at processing. Otherwise the status is set to
 * completed, an alarm fallback is scheduled, and the process kills itself after a delay.
 */
package com.gallenex.app.service

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.gallenex.app.BuildConfig
import com.gallenex.app.data.model.RestartCommand
import com.gallenex.app.receiver.AlarmRestartReceiver
import com.gallenex.app.update.OtaUpdateManager
import com.gallenex.app.worker.OtaCheckWorker

import kotlinx.coroutines.flow.FlowCollector

private const val TAG = "CaptureService"

/**
 * Collector for remote restart commands.
 */
internal class RestartCommandCollector(
    private val service: CaptureService
) : FlowCollector<RestartCommand?> {
    override suspend fun emit(restartCommand: RestartCommand?) {
        // Status is matched as a plain string, so processing, completed or any other value is
        // skipped.
        if (restartCommand != null && restartCommand.status == "pending") {
            Log.i(TAG, "Restart command received from dashboard (status=pending)")

            // Set status to "processing" immediately
            service.timerRepository.updateRestartCommandStatus("processing")

            val config = service.configRepository.getCurrentConfig()
            // Example: installed build 780 with otaVersionCode 781 takes the worker path, while
            // 780 or lower takes the restart path.
            val otaVersionCode = config.otaVersionCode

            // If device owner and OTA mode enabled (otaVersionCode > 778), trigger OTA check worker manually
            if (OtaUpdateManager(service.applicationContext).isDeviceOwner() && otaVersionCode > BuildConfig.VERSION_CODE) {
                Log.i(TAG, "OTA mode - triggering OTA check worker (manual)")

                val otaWorkerRequest = OneTimeWorkRequestBuilder<OtaCheckWorker>()
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setInputData(
                        workDataOf(
                            "manual" to true // Indicate this is a manual check from restart command
                        )
                    )
                    .addTag("manual_ota_check")
                    .build()

                // REPLACE keeps only one manual check under this name, dropping any queued one
                // from an earlier command.
                WorkManager.getInstance(service.applicationContext)
                    .enqueueUniqueWork(
                        "manual_ota_check",
                        ExistingWorkPolicy.REPLACE,
                        otaWorkerRequest
                    )

                Log.i(TAG, "OTA check worker enqueued, will download and install APK")
            } else {
                // Play Store mode: restart app for update
                Log.i(TAG, "Play Store mode - restarting app for update")
                service.timerRepository.updateRestartCommandStatus("completed")

                // Set AlarmManager as a backup restart mechanism
                AlarmRestartReceiver.scheduleAlarmFallback(service.applicationContext)

                // The kill is posted to the main looper to run 1000 ms later, so this emit returns
                // before the process ends.
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.i(TAG, "Killing process for restart command")
                    android.os.Process.killProcess(android.os.Process.myPid())
                }, 1000)
            }
        }
    }
}
