package com.gallenex.app.util

import android.content.Context
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

import com.gallenex.app.lifecycle.AppLifecycleObserver

/**
 * Device facts for the status screen and the heartbeat (`androidStatus.device`).
 */
object DeviceStatusUtils {

    /**
     * Transport of the active network: "wifi", "cellular", "ethernet", "vpn", "bluetooth",
     * "none" without an active network, "unknown" otherwise.
     */
    fun getDetailedNetworkType(context: Context, capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "none"
        // The first match wins. A network with several transports reports the earliest one listed
        // here, so reordering changes the result for such networks.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
            else -> "unknown"
        }
    }

    /**
     * Signal level 0..4 for Wi-Fi (RSSI from the capabilities) and cellular; 0 for other types
     * or when the platform does not report it.
     */
    fun getSignalStrength(context: Context, networkType: String, capabilities: NetworkCapabilities?): Int {
        return when (networkType) {
            "wifi" -> {
                // NetworkCapabilities.signalStrength exists only from Android 10; older devices
                // report 0.
                if (capabilities == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
                val rssi = capabilities.signalStrength
                if (rssi == NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED) return 0
                @Suppress("DEPRECATION")
                WifiManager.calculateSignalLevel(rssi, 5)
            }
            "cellular" -> {
                // TelephonyManager.signalStrength exists only from Android 9. A null reading also
                // gives 0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                telephonyManager.signalStrength?.level ?: 0
            }
            else -> 0
        }
    }

    /**
     * "foreground" while the app process has a started activity, else "background".
     */
    fun getAppState(context: Context, observer: AppLifecycleObserver): String {
        // Reads the flow's current value once; the caller polls again for changes.
        return if (observer.isInForeground.value) "foreground" else "background"
    }

    /**
     * Manufacturer and model joined by one space.
     */
    fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getAndroidVersion(): String = Build.VERSION.RELEASE
}
