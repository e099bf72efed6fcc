/*
 * Supplies the app's MobileConfig from the Firestore document config/mobile and mirrors every
 * value it receives into private SharedPreferences. observeConfig first emits the cached copy,
 * then emits each document snapshot, writing it to the cache before sending it. getCurrentConfig
 * reads that same cache, so it returns the last value the listener saw. Missing fields fall back
 * to MobileConfig defaults or to zero, false or null. A missing document resets the cache to a
 * default MobileConfig.
 */
package com.gallenex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.gallenex.app.data.model.MobileConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * There is one repository instance, but each collector of observeConfig still registers its own
 * Firestore listener.
 */
@Singleton
class ConfigRepository @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val context: Context
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The flow is cold: every collection starts a fresh listener, and that listener is removed
     * when the collector cancels.
     */
    fun observeConfig(): Flow<MobileConfig> = callbackFlow {
        // Emit cached config immediately
        val cached = getCachedConfig()
        // The cached value, or defaults on first run, is sent before any network result, so
        // collectors never wait on Firestore.
        trySend(cached)
        Log.d(TAG, "Emitted cached config: heartbeat=${cached.heartbeatIntervalSeconds}s")

        // Listen for updates from Firestore
        val docRef = firestore.document(CONFIG_DOC)
        val registration = docRef.addSnapshotListener { snapshot, e ->
            if (e != null) {
                Log.e(TAG, "Error listening to config: ${e.message}")
                // Errors are only logged. The flow stays open, and collectors keep the last value
                // they received.
                return@addSnapshotListener
            }
            if (snapshot != null && snapshot.exists()) {
                // Each absent field falls back on its own. For example, a document holding only
                // otaEnabled=true yields the default heartbeat, battery and storage values, zero
                // version codes and a null otaUrl.
                val config = MobileConfig(
                    heartbeatIntervalSeconds = snapshot.getLong(KEY_HEARTBEAT)?.toInt() ?: MobileConfig.DEFAULT_HEARTBEAT_SECONDS,
                    batteryThresholdPercent = snapshot.getLong(KEY_BATTERY)?.toInt() ?: MobileConfig.DEFAULT_BATTERY_THRESHOLD,
                    storageThresholdMB = snapshot.getLong(KEY_STORAGE)?.toInt() ?: MobileConfig.DEFAULT_STORAGE_THRESHOLD,
                    latestAppVersionCode = snapshot.getLong(KEY_LATEST_APP_VERSION)?.toInt() ?: 0,
                    otaEnabled = snapshot.getBoolean(KEY_OTA_ENABLED) ?: false,
                    otaVersionCode = snapshot.getLong(KEY_OTA_VERSION_CODE)?.toInt() ?: 0,
                    otaUrl = snapshot.getString(KEY_OTA_URL),
                    otaAutoUpdateKiosk = snapshot.getBoolean(KEY_OTA_AUTO_UPDATE_KIOSK) ?: false
                )
                Log.d(
                    TAG,
                    "Config updated from Firestore: " +
                        "heartbeat=${config.heartbeatIntervalSeconds}s, " +
                        "battery=${config.batteryThresholdPercent}%, " +
                        "storage=${config.storageThresholdMB}MB, " +
                        "otaEnabled=${config.otaEnabled}, " +
                        "otaVersion=${config.otaVersionCode}"
                )
                // The value is cached before it is sent, so a getCurrentConfig call made while
                // handling this emission already sees it.
                cacheConfig(config)
                trySend(config)
            } else {
                Log.w(TAG, "Config document does not exist, using defaults")
                // An absent document overwrites earlier cached values with defaults, including
                // clearing otaUrl.
                val default = MobileConfig()
                cacheConfig(default)
                trySend(default)
            }
        }

        // This suspends the producer until the collector cancels; without it, the callbackFlow
        // would end and the listener would leak.
        awaitClose {
            Log.d(TAG, "Removing config listener")
            registration.remove()
        }
    }

    /**
     * This is a synchronous read of the cache with no Firestore access. It returns defaults until
     * a snapshot has been cached.
     */
    fun getCurrentConfig(): MobileConfig = getCachedConfig()

    private fun getCachedConfig(): MobileConfig {
        return MobileConfig(
            heartbeatIntervalSeconds = prefs.getInt(KEY_HEARTBEAT, MobileConfig.DEFAULT_HEARTBEAT_SECONDS),
            batteryThresholdPercent = prefs.getInt(KEY_BATTERY, MobileConfig.DEFAULT_BATTERY_THRESHOLD),
            storageThresholdMB = prefs.getInt(KEY_STORAGE, MobileConfig.DEFAULT_STORAGE_THRESHOLD),
            latestAppVersionCode = prefs.getInt(KEY_LATEST_APP_VERSION, 0),
            otaEnabled = prefs.getBoolean(KEY_OTA_ENABLED, false),
            otaVersionCode = prefs.getInt(KEY_OTA_VERSION_CODE, 0),
            otaUrl = prefs.getString(KEY_OTA_URL, null),
            otaAutoUpdateKiosk = prefs.getBoolean(KEY_OTA_AUTO_UPDATE_KIOSK, false)
        )
    }

    private fun cacheConfig(config: MobileConfig) {
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // null otaUrl removes the key, which reads back as null.
        prefs.edit()
            .putInt(KEY_HEARTBEAT, config.heartbeatIntervalSeconds)
            .putInt(KEY_BATTERY, config.batteryThresholdPercent)
            .putInt(KEY_STORAGE, config.storageThresholdMB)
            .putInt(KEY_LATEST_APP_VERSION, config.latestAppVersionCode)
            .putBoolean(KEY_OTA_ENABLED, config.otaEnabled)
            .putInt(KEY_OTA_VERSION_CODE, config.otaVersionCode)
            .putString(KEY_OTA_URL, config.otaUrl)
            .putBoolean(KEY_OTA_AUTO_UPDATE_KIOSK, config.otaAutoUpdateKiosk)
            .apply()
    }

    companion object {
        private const val TAG = "ConfigRepository"
        private const val CONFIG_DOC = "config/mobile"
        private const val PREFS_NAME = "mobile_config"
        /**
         * Each key serves as both the SharedPreferences key and the Firestore field name, so
         * renaming one changes both.
         */
        private const val KEY_HEARTBEAT = "heartbeatIntervalSeconds"
        private const val KEY_BATTERY = "batteryThresholdPercent"
        private const val KEY_STORAGE = "storageThresholdMB"
        private const val KEY_LATEST_APP_VERSION = "latestAppVersionCode"
        private const val KEY_OTA_ENABLED = "otaEnabled"
        private const val KEY_OTA_VERSION_CODE = "otaVersionCode"
        private const val KEY_OTA_URL = "otaUrl"
        private const val KEY_OTA_AUTO_UPDATE_KIOSK = "otaAutoUpdateKiosk"
    }
}
