package com.gallenex.app.service

import com.gallenex.app.BuildConfig
import com.gallenex.app.data.model.MobileConfig
import com.gallenex.app.update.OtaUpdateManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects config updates and triggers OTA auto-update for kiosk mode.
 *
 * Auto-update is triggered when:
 * - otaAutoUpdateKiosk is true
 * - otaEnabled is true
 * - config's otaVersionCode > the app's version code (778)
 * - The version was not already processed (prevents retry loop on failure)
 */
internal class OtaConfigCollector(
    private val lastProcessedOtaVersion: Ref.IntRef,
    private val service: CaptureService,
) : FlowCollector<MobileConfig> {
    /**
     * All four conditions must hold before an install is attempted. A version equal to or below
     * 778 never triggers one.
     */
    override suspend fun emit(config: MobileConfig) {
        android.util.Log.d(
            "CaptureService",
            "Config updated: heartbeat=${config.heartbeatIntervalSeconds}s, otaVersion=${config.otaVersionCode}",
        )
        // Auto-update for kiosk mode
        if (config.otaAutoUpdateKiosk &&
            config.otaEnabled &&
            config.otaVersionCode > BuildConfig.VERSION_CODE &&
            config.otaVersionCode != lastProcessedOtaVersion.element
        ) {
            val otaManager = OtaUpdateManager(service.applicationContext)
            // Only a device owner app can install silently, so other devices skip the update
            // without marking the version as processed.
            if (otaManager.isDeviceOwner()) {
                android.util.Log.i(
                    "CaptureService",
                    "Kiosk auto-update triggered: ${BuildConfig.VERSION_CODE} -> ${config.otaVersionCode}",
                )
                // The version is recorded before installing, so a failed or thrown attempt is not
                // retried for the same config version. Only a different version code tries again.
                lastProcessedOtaVersion.element = config.otaVersionCode
                try {
                    val result = otaManager.checkAndInstallUpdate(config)
                    android.util.Log.i("CaptureService", "Kiosk auto-update result: $result")
                } catch (e: Exception) {
                    android.util.Log.e("CaptureService", "Kiosk auto-update failed", e)
                }
            }
        }
    }
}
