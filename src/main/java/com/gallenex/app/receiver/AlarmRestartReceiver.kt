package com.gallenex.app.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.gallenex.app.service.CaptureService
import com.gallenex.app.ui.MainActivity

/**
 * Backup restart: an alarm set just before the process kills itself for a restart command. When
 * it fires, the new process starts [CaptureService] (and [MainActivity] on a kiosk device).
 */
class AlarmRestartReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AlarmRestartReceiver"
        private const val RESTART_DELAY_MS = 5000L

        fun scheduleAlarmFallback(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 0 with the same intent always matches the same PendingIntent, so a
            // second call replaces the pending alarm instead of adding another.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, AlarmRestartReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The elapsed-realtime clock with a WAKEUP type ignores wall-clock changes and wakes
            // the device when the alarm is due.
            val triggerAt = SystemClock.elapsedRealtime() + RESTART_DELAY_MS

            // From Android 12 exact alarms need the user's grant; without it an inexact alarm is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
            }
            Log.i(TAG, "Restart alarm set for ${RESTART_DELAY_MS}ms from now")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "Restart alarm fired, starting CaptureService")
        // A start failure is only logged, so a kiosk device still gets its activity back.
        try {
            CaptureService.start(context)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start CaptureService from alarm", e)
        }

        // A kiosk device also brings its activity back.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            val mainIntent = Intent(context, MainActivity::class.java)
            // NEW_TASK is required because a receiver's context is not an activity.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(mainIntent)
        }
    }
}
