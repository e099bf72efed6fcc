/*
 * Copies Logcat calls to Firestore while a per-device debug window is open. init writes device
 * info to devices/{deviceId} and listens on that same document for a debugEnabledUntil timestamp.
 * The d, i, w and e methods always log locally, and they queue an entry only while that timestamp
 * is in the future. Queued entries go to devices/{deviceId}/logs as one batched write, either at
 * once when 20 are waiting or 5 seconds after the first entry queued since the last timed flush.
 */
package com.gallenex.app.logging

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * RemoteLogger handles real-time logging to Firestore.
 * It supports batching and respects the debugEnabledUntil flag from Firestore.
 */
@Singleton
class RemoteLogger @Inject constructor(
    private val firestore: FirebaseFirestore,
    @ApplicationContext private val context: Context
) {

    companion object {
        private const val TAG = "RemoteLogger"
        private const val DEVICES_COLLECTION = "devices"
        private const val LOGS_SUBCOLLECTION = "logs"
        private const val BATCH_SIZE = 20
        private const val FLUSH_INTERVAL_MS = 5000L
    }

    /**
     * ANDROID_ID keys the device document, and a null result falls back to the literal "unknown".
     */
    private val deviceId: String by lazy {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    private val deviceModel: String by lazy {
        "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    private var currentViewId: String? = null
    private var currentViewName: String? = null
    private var debugEnabledUntil: Date? = null
    private var configListener: ListenerRegistration? = null
    
    private val logQueue = ConcurrentLinkedQueue<LogEntry>()
    /**
     * Set while a timed flush is pending so that further entries do not start extra delay
     * coroutines, and cleared after that flush runs.
     */
    private var isFlushScheduled = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private data class LogEntry(
        val timestamp: Timestamp,
        val level: String,
        val tag: String,
        val message: String,
        val stackTrace: String? = null
    ) {
        // Drops null values, so an entry without a throwable has no stackTrace field at all.
        fun toMap() = mapOf(
            "timestamp" to timestamp,
            "level" to level,
            "tag" to tag,
            "message" to message,
            "stackTrace" to stackTrace
        ).filterValues { it != null }
    }

    /**
     * Initializes the logger with device info and starts listening for config changes.
     */
    fun init(viewId: String?, viewName: String?) {
        // View info must be set before registerDevice, because registerDevice writes it into the
        // device document.
        this.currentViewId = viewId
        this.currentViewName = viewName
        
        registerDevice()
        startConfigListener()
        
        Log.d(TAG, "RemoteLogger initialized for device $deviceId")
    }

    fun updateViewInfo(viewId: String?, viewName: String?) {
        // Writes to Firestore only when either value changed, so repeated calls with the same view
        // send nothing.
        if (viewId != currentViewId || viewName != currentViewName) {
            currentViewId = viewId
            currentViewName = viewName
            registerDevice()
        }
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        if (isEnabled()) {
            enqueueLog("DEBUG", tag, msg)
        }
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        if (isEnabled()) {
            enqueueLog("INFO", tag, msg)
        }
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        if (isEnabled()) {
            enqueueLog("WARN", tag, msg)
        }
    }

    /**
     * Only this level records a stack trace, turned into text so it can be stored as a string
     * field.
     */
    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e(tag, msg, throwable)
        } else {
            Log.e(tag, msg)
        }
        
        if (isEnabled()) {
            enqueueLog("ERROR", tag, msg, throwable?.stackTraceToString())
        }
    }

    private fun isEnabled(): Boolean {
        // Null means no window was set. For example, an until of 10:05 with the clock at 10:00
        // enables logging, and from 10:05 on, entries stay in Logcat only.
        val until = debugEnabledUntil ?: return false
        return until.after(Date())
    }

    private fun registerDevice() {
        val deviceData = hashMapOf(
            "model" to deviceModel,
            "viewId" to currentViewId,
            "viewName" to currentViewName,
            "lastSeen" to Timestamp.now()
        )
        
        // Merge leaves fields that are not in this map untouched, including debugEnabledUntil,
        // which the listener reads from this same document.
        firestore.collection(DEVICES_COLLECTION).document(deviceId)
            .set(deviceData, SetOptions.merge())
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to register device", e)
            }
    }

    private fun startConfigListener() {
        // Removing any previous registration keeps a repeated init from stacking listeners.
        configListener?.remove()
        // Path: devices/{deviceId} (document)
        configListener = firestore.collection(DEVICES_COLLECTION).document(deviceId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e(TAG, "Error listening to device config", error)
                    return@addSnapshotListener
                }
                
                // A missing document or field yields null, which turns remote logging off.
                val until = snapshot?.getTimestamp("debugEnabledUntil")?.toDate()
                debugEnabledUntil = until
                Log.d(TAG, "Remote logging status: ${if (isEnabled()) "ON (until $until)" else "OFF"}")
            }
    }

    private fun enqueueLog(level: String, tag: String, message: String, stackTrace: String? = null) {
        val entry = LogEntry(Timestamp.now(), level, tag, message, stackTrace)
        logQueue.add(entry)
        
        // Example: the 20th queued entry flushes at once, while entries 1 to 19 otherwise wait for
        // the 5-second timer started by the first.
        if (logQueue.size >= BATCH_SIZE) {
            flushLogs()
        } else if (!isFlushScheduled) {
            scheduleFlush()
        }
    }

    private fun scheduleFlush() {
        isFlushScheduled = true
        scope.launch {
            delay(FLUSH_INTERVAL_MS)
            flushLogs()
            isFlushScheduled = false
        }
    }

    private fun flushLogs() {
        if (logQueue.isEmpty()) return

        val logsToFlush = mutableListOf<LogEntry>()
        // Takes at most BATCH_SIZE entries per call, and anything beyond that stays queued for a
        // later flush.
        while (logQueue.isNotEmpty() && logsToFlush.size < BATCH_SIZE) {
            logQueue.poll()?.let { logsToFlush.add(it) }
        }

        if (logsToFlush.isEmpty()) return

        // Use a single batch write for efficiency
        val batch = firestore.batch()
        // Path: devices/{deviceId}/logs (collection)
        val logsCollection = firestore.collection(DEVICES_COLLECTION)
            .document(deviceId)
            .collection(LOGS_SUBCOLLECTION)

        // document() with no argument creates an auto-ID reference, so each entry becomes its own
        // log document.
        logsToFlush.forEach { entry ->
            val docRef = logsCollection.document()
            batch.set(docRef, entry.toMap())
        }

        // The commit is asynchronous, and on failure the entries taken are appended back to the
        // tail of the queue so a later flush retries them.
        batch.commit()
            .addOnSuccessListener {
                Log.d(TAG, "Flushed ${logsToFlush.size} logs to Firestore")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to flush logs", e)
                // Put back in queue if it failed
                logsToFlush.reversed().forEach { logQueue.add(it) }
            }
    }

    /**
     * After the listener is removed, debugEnabledUntil keeps its last value, and this final flush
     * sends at most one batch.
     */
    fun stop() {
        configListener?.remove()
        configListener = null
        flushLogs()
        Log.d(TAG, "RemoteLogger stopped")
    }
}
