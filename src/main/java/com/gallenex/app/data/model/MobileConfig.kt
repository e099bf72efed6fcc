/*
 * Holds device settings with a default for every field, so a no-argument instance is a complete
 * configuration; the defaults live as named constants in the companion.
 */
package com.gallenex.app.data.model

data class MobileConfig(
    val heartbeatIntervalSeconds: Int = DEFAULT_HEARTBEAT_SECONDS,
    val batteryThresholdPercent: Int = DEFAULT_BATTERY_THRESHOLD,
    val storageThresholdMB: Int = DEFAULT_STORAGE_THRESHOLD,
    val latestAppVersionCode: Int = 0,
    val otaEnabled: Boolean = DEFAULT_OTA_ENABLED,
    val otaVersionCode: Int = 0,
    val otaUrl: String? = null,
    val otaAutoUpdateKiosk: Boolean = DEFAULT_OTA_AUTO_UPDATE_KIOSK
) {
    companion object {
        const val DEFAULT_HEARTBEAT_SECONDS = 60
        const val DEFAULT_BATTERY_THRESHOLD = 10
        const val DEFAULT_STORAGE_THRESHOLD = 200
        /**
         * OTA stays off and kiosk auto-update stays disabled unless a caller supplies other
         * values.
         */
        const val DEFAULT_OTA_ENABLED = false
        const val DEFAULT_OTA_AUTO_UPDATE_KIOSK = false
    }
}
