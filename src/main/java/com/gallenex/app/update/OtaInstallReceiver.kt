/*
 * Handles the status broadcast that carries PackageInstaller's status and message extras. On
 * success it asks for a foreground start of CaptureService with restart_source set to ota_install.
 * If this app is the device owner, it also relaunches MainActivity in a new task. Each of these
 * starts is wrapped on its own, so a failure is logged without blocking the other. Failure
 * statuses are only logged, and a pending user action launches the confirmation intent carried in
 * the broadcast.
 */
package com.gallenex.app.update

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.gallenex.app.service.CaptureService
import com.gallenex.app.ui.MainActivity

/**
 * Receiver for OTA package installation status.
 * Handles install success/failure and user action requirements.
 */
class OtaInstallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "OtaInstallReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so a broadcast without it is logged
        // as a generic failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // May be null, in which case the logs print "null".
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "APK installed successfully, restarting app...")
                // Start CaptureService after installation completes
                try {
                    val serviceIntent = Intent(context, CaptureService::class.java)
                    serviceIntent.putExtra("restart_source", "ota_install")
                    // The catch covers exceptions thrown by the start request itself, for example
                    // if the platform refuses a foreground service start at this moment.
                    ContextCompat.startForegroundService(context, serviceIntent)
                    Log.i(TAG, "CaptureService start requested after OTA install")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start CaptureService after OTA install", e)
                }
                
                // If we're Device Owner, start MainActivity to bring kiosk mode back
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // When the app is not the device owner, only the service start is attempted.
                if (dpm.isDeviceOwnerApp(context.packageName)) {
                    try {
                        val mainIntent = Intent(context, MainActivity::class.java)
                        // NEW_TASK is needed because a receiver Context has no activity task.
                        // CLEAR_TOP clears any activities above an existing MainActivity in that
                        // task.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(mainIntent)
                        Log.i(TAG, "MainActivity started to restore kiosk mode")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start MainActivity after OTA install", e)
                    }
                }
            }
            PackageInstaller.STATUS_FAILURE -> {
                Log.e(TAG, "Install failed: $message")
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                Log.e(TAG, "Install aborted: $message")
            }
            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                Log.e(TAG, "Install blocked: $message")
            }
            PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                Log.e(TAG, "Install conflict: $message")
            }
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                Log.e(TAG, "Install incompatible: $message")
            }
            PackageInstaller.STATUS_FAILURE_INVALID -> {
                Log.e(TAG, "Install invalid: $message")
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                Log.e(TAG, "Install failed - storage: $message")
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Log.w(TAG, "Install requires user action")
                // User needs to confirm install
                val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                
                // Without a confirmation intent, the warning log is the only effect.
                if (confirmIntent != null) {
                    // Required to start an activity from a non-Activity Context.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirmIntent)
                }
            }
            else -> {
                // Catches any status code not matched above, with its numeric value kept in the
                // log.
                Log.e(TAG, "Install failed with unknown status $status: $message")
            }
        }
    }
}
