package com.gallenex.app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.gallenex.app.BuildConfig
import javax.inject.Inject
import javax.inject.Singleton

/**
 * UpdateRecoveryHelper
 *
 * Detects app updates and crash loops, and recommends delays
 * for the USB/DSLR initialization.
 * 
 * - Update detection via versionCode
 * - Crash loop detection
 * - 60s delay for USB operations after an update
 */
@Singleton
class UpdateRecoveryHelper @Inject constructor(
    private val context: Context
) {
    data class UpdateInfo(
        val currentVersionCode: Int,
        val lastStoredVersionCode: Int,
        val updateDetectedAt: Long,
        val isPostUpdate: Boolean,
        val isInRecoveryPeriod: Boolean,
        val remainingRecoveryTimeMs: Long,
        val isInCrashLoop: Boolean = false,
        val recentRestartCount: Int = 0
    )
    
    companion object {
        private const val TAG = "UpdateRecoveryHelper"
        private const val PREFS_NAME = "update_recovery"
        
        private const val KEY_LAST_VERSION_CODE = "last_version_code"
        private const val KEY_UPDATE_DETECTED_AT = "update_detected_at"
        private const val KEY_RECOVERY_PERIOD_STARTED_AT = "recovery_period_started_at"
        private const val KEY_CRASH_LOOP_DETECTED_AT = "crash_loop_detected_at"
        private const val KEY_RESTART_TIMESTAMPS = "restart_timestamps"
        
        // Recovery period: if the app restarts within this time after an update
        private const val RECOVERY_PERIOD_MS = 120000L  // 120 seconds
        
        // Delay after an update for USB operations
        private const val POST_UPDATE_STARTUP_DELAY_MS = 60000L  // 60 seconds
        
        // Normal startup delay
        private const val NORMAL_STARTUP_DELAY_MS = 2000L  // 2 seconds
        
        // Crash loop detection
        private const val MAX_RESTARTS_IN_WINDOW = 3
        private const val RESTART_WINDOW_MS = 60000L  // 60 seconds
        private const val CRASH_LOOP_COOLDOWN_MS = 120000L  // 2 minute cooldown
        
        // Current app version
        private val CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE
    }
    
    /**
     * Preferences are opened on first use, so constructing the singleton does no disk access.
     */
    private val prefs by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    private var isFirstLaunchAfterUpdate = false
    private var isInCrashLoop = false
    private var recoveryPeriodStartedAt = 0L
    
    /**
     * Initializes the helper and detects the update and crash loop state.
     * 
     * @return true if this is the first launch after an update
     */
    fun checkAndUpdateVersion(): Boolean {
        val lastVersionCode = prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        val currentTime = System.currentTimeMillis()
        
        // Record this launch for crash loop detection
        recordRestart(currentTime)
        
        // Detect crash loop
        isInCrashLoop = detectCrashLoop(currentTime)
        if (isInCrashLoop) {
            Log.w(TAG, "🔴 CRASH LOOP DETECTED: Too many restarts in ${RESTART_WINDOW_MS/1000}s")
            Log.w(TAG, "   → Enabling extended recovery mode (${RECOVERY_PERIOD_MS/1000}s)")
            
            // Start the cooldown
            if (prefs.getLong(KEY_CRASH_LOOP_DETECTED_AT, 0L) == 0L) {
                prefs.edit()
                    .putLong(KEY_CRASH_LOOP_DETECTED_AT, currentTime)
                    .putLong(KEY_RECOVERY_PERIOD_STARTED_AT, currentTime)
                    .apply()
            }
            
            // Load the existing recovery timestamp
            recoveryPeriodStartedAt = prefs.getLong(KEY_RECOVERY_PERIOD_STARTED_AT, 0L)
        }
        
        // A previous version lower than the current one → the app was updated
        isFirstLaunchAfterUpdate = lastVersionCode != 0 && lastVersionCode < CURRENT_VERSION_CODE
        
        if (isFirstLaunchAfterUpdate) {
            Log.i(TAG, "📦 POST-UPDATE DETECTED: $lastVersionCode -> $CURRENT_VERSION_CODE")
            Log.i(TAG, "   → Starting recovery period (${RECOVERY_PERIOD_MS/1000}s)")
            Log.i(TAG, "   → DSLR init will be delayed by ${POST_UPDATE_STARTUP_DELAY_MS/1000}s")
            
            // Save the new version and start the recovery period
            prefs.edit()
                .putInt(KEY_LAST_VERSION_CODE, CURRENT_VERSION_CODE)
                .putLong(KEY_UPDATE_DETECTED_AT, currentTime)
                .putLong(KEY_RECOVERY_PERIOD_STARTED_AT, currentTime)
                .apply()
            
            recoveryPeriodStartedAt = currentTime
        } else if (lastVersionCode == 0) {
            // First install
            Log.d(TAG, "Fresh install detected, saving version $CURRENT_VERSION_CODE")
            prefs.edit()
                .putInt(KEY_LAST_VERSION_CODE, CURRENT_VERSION_CODE)
                .apply()
        } else {
            // Check whether we are still in the recovery period
            recoveryPeriodStartedAt = prefs.getLong(KEY_RECOVERY_PERIOD_STARTED_AT, 0L)
            
            if (isInRecoveryPeriod()) {
                Log.d(TAG, "Still in recovery period from previous restart")
            }
        }
        
        return isFirstLaunchAfterUpdate
    }
    
    /**
     * Records a restart/launch for crash loop detection.
     */
    private fun recordRestart(currentTime: Long) {
        // Drop old timestamps (outside the window) and add the current one
        val validTimestamps = getRecentRestarts().filter { 
            // Keeps only restarts younger than 60 s, then appends this launch, so the launch being
            // checked always counts toward the crash-loop threshold.
            currentTime - it < RESTART_WINDOW_MS 
        } + currentTime
        
        // Save (last 10)
        prefs.edit()
            .putString(KEY_RESTART_TIMESTAMPS, validTimestamps.takeLast(10).joinToString(","))
            .apply()
        
        Log.d(TAG, "Recorded restart (${validTimestamps.size} in last ${RESTART_WINDOW_MS/1000}s)")
    }
    
    /**
     * Gets the list of recent restarts.
     */
    private fun getRecentRestarts(): List<Long> {
        // A missing or empty value yields no restarts. Entries that fail to parse as Long are
        // dropped rather than failing the launch.
        val timestampsStr = prefs.getString(KEY_RESTART_TIMESTAMPS, "") ?: ""
        if (timestampsStr.isEmpty()) return emptyList()
        
        // Filters again against the clock at call time, so entries that aged past 60 s since
        // recordRestart are not counted.
        val currentTime = System.currentTimeMillis()
        return timestampsStr.split(",")
            .mapNotNull { it.toLongOrNull() }
            .filter { currentTime - it < RESTART_WINDOW_MS }
    }
    
    /**
     * Detects a crash loop.
     */
    private fun detectCrashLoop(currentTime: Long): Boolean {
        val restarts = getRecentRestarts()
        
        // If a crash loop was detected recently, keep that state
        val crashLoopStarted = prefs.getLong(KEY_CRASH_LOOP_DETECTED_AT, 0L)
        // Once a loop is recorded, this returns true for 120 s after that first detection,
        // whatever the current restart count.
        if (crashLoopStarted > 0L && currentTime - crashLoopStarted < CRASH_LOOP_COOLDOWN_MS) {
            return true
        }
        
        // Clear if the cooldown has expired
        if (crashLoopStarted > 0L) {
            // After the cooldown the marker is removed, so a new loop can record a fresh start
            // time on the same launch.
            prefs.edit().remove(KEY_CRASH_LOOP_DETECTED_AT).apply()
        }
        
        // Detect a new crash loop
        return restarts.size >= MAX_RESTARTS_IN_WINDOW
    }
    
    /**
     * Checks whether we are still in the post-update or post-crash-loop
     * recovery period.
     * 
     * @return true if in the recovery period
     */
    fun isInRecoveryPeriod(): Boolean {
        // In a crash loop, always use the extended recovery
        if (isInCrashLoop) {
            // Crash-loop recovery is measured from the detection time, independent of the normal
            // recovery start time.
            val crashLoopTime = prefs.getLong(KEY_CRASH_LOOP_DETECTED_AT, 0L)
            if (crashLoopTime > 0L) {
                val elapsed = System.currentTimeMillis() - crashLoopTime
                if (elapsed < RECOVERY_PERIOD_MS) {
                    return true
                }
            }
        }
        
        // Check the normal recovery period
        if (recoveryPeriodStartedAt == 0L) {
            // Lazily reloads the persisted start time when the in-memory value is 0. This lets the
            // check work even if checkAndUpdateVersion took a path that did not load it.
            recoveryPeriodStartedAt = prefs.getLong(KEY_RECOVERY_PERIOD_STARTED_AT, 0L)
        }
        
        if (recoveryPeriodStartedAt == 0L) return false
        
        val elapsed = System.currentTimeMillis() - recoveryPeriodStartedAt
        val isInPeriod = elapsed < RECOVERY_PERIOD_MS
        
        // Once out of the period, clear the state
        if (!isInPeriod && recoveryPeriodStartedAt > 0L) {
            // Reading the period after it expires removes the stored start and resets
            // isFirstLaunchAfterUpdate. Any caller of this check can therefore change later
            // results.
            clearRecoveryPeriod()
        }
        
        return isInPeriod
    }
    
    /**
     * Returns the remaining recovery period time in milliseconds.
     */
    fun getRemainingRecoveryTimeMs(): Long {
        if (!isInRecoveryPeriod()) return 0L
        
        // Measured from the normal recovery start. If it began 30 s ago, the result is 120000 -
        // 30000 = 90000 ms. The maxOf keeps the value at zero or above.
        val elapsed = System.currentTimeMillis() - recoveryPeriodStartedAt
        return maxOf(0L, RECOVERY_PERIOD_MS - elapsed)
    }
    
    /**
     * Returns the recommended startup delay based on the state.
     * 
     * @return delay in milliseconds before trying to initialize USB/DSLR
     */
    fun getRecommendedStartupDelay(): Long {
        return when {
            // Both branches give 60 s. After the first post-update launch, the longer delay lasts
            // only while the 120 s recovery period is still running.
            isFirstLaunchAfterUpdate -> POST_UPDATE_STARTUP_DELAY_MS
            isInRecoveryPeriod() -> POST_UPDATE_STARTUP_DELAY_MS
            else -> NORMAL_STARTUP_DELAY_MS
        }
    }
    
    /**
     * Tells whether the USB initialization should be delayed.
     * 
     * @return true if USB operations should wait
     */
    fun shouldDelayDslrInit(): Boolean {
        // isInCrashLoop is checked separately, so DSLR init stays delayed for this session's whole
        // crash-loop state, even after the recovery period has ended.
        return isFirstLaunchAfterUpdate || isInRecoveryPeriod() || isInCrashLoop
    }
    
    /**
     * Clears the recovery period manually.
     * Only clears the recovery period, not the crash loop.
     */
    fun clearRecoveryPeriod() {
        // Does nothing when no start time is held in memory. The crash-loop marker is deliberately
        // left for detectCrashLoop's cooldown to remove.
        if (recoveryPeriodStartedAt > 0L) {
            Log.d(TAG, "Clearing recovery period")
            prefs.edit()
                .remove(KEY_RECOVERY_PERIOD_STARTED_AT)
                .apply()
            recoveryPeriodStartedAt = 0L
            isFirstLaunchAfterUpdate = false
            // Do not clear the crash loop here - it is cleared after the cooldown
        }
    }
    
    /**
     * Gets detailed information on the update and crash loop state.
     */
    fun getUpdateInfo(): UpdateInfo {
        // isPostUpdate is read before isInRecoveryPeriod runs. An expired period would clear
        // isFirstLaunchAfterUpdate, so this order affects the reported value.
        return UpdateInfo(
            currentVersionCode = CURRENT_VERSION_CODE,
            lastStoredVersionCode = prefs.getInt(KEY_LAST_VERSION_CODE, 0),
            updateDetectedAt = prefs.getLong(KEY_UPDATE_DETECTED_AT, 0L),
            isPostUpdate = isFirstLaunchAfterUpdate,
            isInRecoveryPeriod = isInRecoveryPeriod(),
            remainingRecoveryTimeMs = getRemainingRecoveryTimeMs(),
            isInCrashLoop = isInCrashLoop,
            recentRestartCount = getRecentRestarts().size
        )
    }
    
    /**
     * Checks whether in a crash loop.
     */
    fun isInCrashLoop(): Boolean = isInCrashLoop
}
