package com.gallenex.app

import android.app.Application
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.gallenex.app.lifecycle.AppLifecycleObserver
import com.gallenex.app.logging.RemoteLogger
import com.gallenex.app.util.UpdateRecoveryHelper
import com.gallenex.app.worker.ServiceCheckWorker
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import org.opencv.android.OpenCVLoader

/**
 * Application class with Hilt dependency injection and App Lifecycle monitoring.
 * 
 * Uses ProcessLifecycleOwner to track when app goes to background/foreground.
 *
 * ## Update Recovery
 * 
 * Checks for post-update and crash loop conditions via [UpdateRecoveryHelper]
 * and exposes the results as global flags.
 */
@HiltAndroidApp
class TimelapseApplication : Hilt_TimelapseApplication() {
    
    @Inject
    lateinit var appLifecycleObserver: AppLifecycleObserver

    @Inject
    lateinit var remoteLogger: RemoteLogger
    
    @Inject
    lateinit var updateRecoveryHelper: UpdateRecoveryHelper
    
    companion object {
        private const val TAG = "TimelapseApplication"
        
        /**
         * Global flag indicating if we're in post-update recovery mode.
         * When true, hardware-critical services should delay initialization.
         */
        @Volatile
        var isPostUpdateRecovery: Boolean = false
            /**
             * Only this class writes the flag; volatile makes the value set during onCreate
             * visible to other threads.
             */
            private set
        
        /**
         * Global flag indicating if a crash loop was detected.
         */
        @Volatile
        var isInCrashLoop: Boolean = false
            private set
    }
    
    override fun onCreate() {
        // The recovery check runs before OpenCV, the lifecycle observer and the logger so that the
        // global flags are already set when anything else reads them.
        super.onCreate()
        
        // Check for update recovery conditions
        checkPostUpdateRecovery()
        
        // Initialize OpenCV native library
        if (!OpenCVLoader.initLocal()) {
            // A failed load is only logged; start-up continues without the native library.
            Log.e(TAG, "OpenCV initialization failed — HDR merge will not work")
        } else {
            Log.i(TAG, "OpenCV initialized successfully")
        }
        
        // Register process lifecycle observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)

        // Initialize remote logger
        remoteLogger.init(null, null)
        
        // Schedule periodic service check.
        // Wrapped in try-catch: WorkManager may not be initialized yet.
        // This code will run again on next app start.
        try {
            // The call sits in the try block on every start, so a start where scheduling throws is
            // followed by another attempt on the next start.
            ServiceCheckWorker.schedulePeriodicCheck(this)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "WorkManager not initialized, will retry on next app start", e)
        }
    }
    
    /**
     * Check for post-update recovery conditions and set global flags.
     * 
     * This method is called first in [onCreate] to determine
     * if we should delay sensitive operations.
     */
    private fun checkPostUpdateRecovery() {
        // Any exception leaves both flags false, so a failed check lets start-up continue with
        // normal, undelayed initialization.
        try {
            // Called before the recovery helper's other queries so that its stored version is
            // current when the recovery period and crash loop are evaluated.
            val justUpdated = updateRecoveryHelper.checkAndUpdateVersion()
            // Recovery stays on for the whole recovery period after an update, not only on the
            // first start after it.
            isPostUpdateRecovery = justUpdated || updateRecoveryHelper.isInRecoveryPeriod()
            isInCrashLoop = updateRecoveryHelper.isInCrashLoop()
            
            if (isPostUpdateRecovery) {
                Log.w(TAG, "📦 POST-UPDATE RECOVERY: Delaying hardware init to prevent Smart Recovery")
            }
            
            if (isInCrashLoop) {
                Log.e(TAG, "🔴 CRASH LOOP DETECTED: Extended recovery mode active")
            }
            
            val updateInfo = updateRecoveryHelper.getUpdateInfo()
            Log.i(TAG, "UpdateRecovery: version=${updateInfo.currentVersionCode}, " +
                    "postUpdate=$isPostUpdateRecovery, crashLoop=$isInCrashLoop, " +
                    "restarts=${updateInfo.recentRestartCount}, " +
                    "remainingMs=${updateInfo.remainingRecoveryTimeMs}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check post-update recovery", e)
        }
    }
}
