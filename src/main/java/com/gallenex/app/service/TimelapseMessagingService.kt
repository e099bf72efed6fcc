package com.gallenex.app.service

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Firebase Cloud Messaging service for receiving wake pushes.
 *
 * ## How it works
 *
 * 1. A "wake_device" FCM data message is sent to this device's token.
 * 2. This handler receives the message and starts [CaptureService] if it's not already running.
 *
 * ## Token lifecycle
 *
 * - New tokens are delivered here via [onNewToken].
 * - We persist it in Firestore in the document `users/{userId}/projects/{projectId}/views/{viewId}`
 *   as the field `androidStatus.fcmToken`.
 */
class TimelapseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed token save from cancelling later launches in this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "TimelapseMessagingService"

        /** FCM data message type for waking the device. */
        private const val MESSAGE_TYPE_WAKE = "wake_device"
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    override fun onNewToken(token: String) {
        // Only the first 20 characters of the token go to the log.
        Log.i(TAG, "New FCM token received: ${token.take(20)}...")
        saveFcmToken(token)
    }

    /**
     * Called when an FCM message is received.
     * Expected payload: `{"type": "wake_device", "viewId": "..."}`.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "FCM message received from: ${message.from}")

        val type = message.data["type"]
        val viewId = message.data["viewId"]

        when (type) {
            MESSAGE_TYPE_WAKE -> {
                Log.i(TAG, "Wake message received for view: $viewId")
                handleWakeMessage(viewId)
            }
            else -> {
                Log.w(TAG, "Unknown message type: $type")
            }
        }
    }

    /**
     * Handles a "wake_device" message by starting [CaptureService] if needed.
     */
    private fun handleWakeMessage(viewId: String?) {
        // Verify this is for our view
        val myViewId = getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE)
            .getString("view_id", null)

        // A message without a viewId is accepted; one carrying a different viewId is dropped. If
        // no view_id is saved, any non-null viewId mismatches.
        if (viewId != null && viewId != myViewId) {
            Log.w(TAG, "View ID mismatch: received=$viewId, saved=$myViewId - ignoring")
            return
        }

        // If the service is already running, ignore the message
        if (CaptureService.isRunning()) {
            Log.i(TAG, "CaptureService already running, ignoring wake message")
            return
        }

        // Check permissions before starting
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "CAMERA permission not granted, cannot start service from FCM")
            return
        }

        // From Android 13, the foreground service notification needs POST_NOTIFICATIONS, so the
        // start is skipped without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                Log.w(TAG, "POST_NOTIFICATIONS permission not granted, cannot start service from FCM")
                return
            }
        }

        Log.i(TAG, "Starting CaptureService from FCM wake (restartSource=fcm)...")
        try {
            val serviceIntent = Intent(this, CaptureService::class.java).apply {
                putExtra("restart_source", "fcm")
            }
            // startForegroundService can throw when background starts are not allowed; the
            // exception is caught and logged, and the wake is lost.
            ContextCompat.startForegroundService(this, serviceIntent)
            Log.i(TAG, "CaptureService start requested from FCM")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start CaptureService from FCM", e)
        }
    }

    /**
     * Persists the new FCM token in Firestore.
     */
    private fun saveFcmToken(token: String) {
        // The Firestore write runs off the main thread on IO and awaits completion so failures are
        // logged.
        serviceScope.launch {
            try {
                val prefs = getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE)
                val uid = prefs.getString("user_id", null)
                val projectId = prefs.getString("project_id", null)
                val viewId = prefs.getString("view_id", null)

                // A token issued before user_id, project_id and view_id are saved is never stored;
                // this method does not retry it later.
                if (uid == null || projectId == null || viewId == null) {
                    Log.w(TAG, "No user/project/view credentials, cannot save FCM token")
                    return@launch
                }

                val db = FirebaseFirestore.getInstance()
                val viewRef = db.collection("users").document(uid)
                    .collection("projects").document(projectId)
                    .collection("views").document(viewId)

                // update() writes only these two nested fields and fails if the view document does
                // not exist; it never creates it.
                viewRef.update(
                    mapOf(
                        "androidStatus.fcmToken" to token,
                        "androidStatus.fcmTokenUpdatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()

                Log.i(TAG, "FCM token saved to Firestore")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save FCM token", e)
            }
        }
    }
}
