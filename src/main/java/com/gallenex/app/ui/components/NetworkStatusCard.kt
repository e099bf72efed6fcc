package com.gallenex.app.ui.components

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SignalCellularAlt
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Home card for the current default network: Wi-Fi or mobile with its name and signal, or
 * offline. It follows the default network through a callback while it is in composition.
 */
@Composable
fun NetworkStatusCard() {
    val context = LocalContext.current
    // The first read happens at composition, so the card is correct before any callback arrives.
    var status by remember { mutableStateOf(readNetworkStatus(context)) }

    // Keyed on context: a new context unregisters the old callback and registers a new one.
    DisposableEffect(context) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Every event re-reads the whole status, so a lost network that leaves another one up
        // still shows the remaining network.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                status = readNetworkStatus(context)
            }

            override fun onLost(network: Network) {
                status = readNetworkStatus(context)
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                status = readNetworkStatus(context)
            }
        }
        // Only the default network is followed. The callback also fires for the current default
        // right after registering.
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Every registration is paired with an unregister here, since the platform caps how many
        // callbacks one app may hold.
        onDispose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    HomeCard(
        title = "Network",
        icon = when (status.type) {
            NetworkType.WIFI -> Icons.Outlined.Wifi
            NetworkType.MOBILE -> Icons.Outlined.SignalCellularAlt
            NetworkType.NONE -> Icons.Outlined.WifiOff
        },
        subtitle = when (status.type) {
            // listOfNotNull drops a missing name, so the result reads "Wi-Fi · 75%". The
            // percentage is always shown, as 0% when unreported.
            NetworkType.WIFI -> listOfNotNull("Wi-Fi", status.networkName, "${status.signalPercent}%").joinToString(" · ")
            NetworkType.MOBILE -> listOfNotNull("Mobile", status.networkName, "${status.signalPercent}%").joinToString(" · ")
            NetworkType.NONE -> "Offline"
        },
        isAlert = status.type == NetworkType.NONE,
        isSuccess = status.type != NetworkType.NONE,
        fullWidth = true,
        onClick = {}
    )
}

/**
 * Reads the default network. signalLevel is 0..4 and signalPercent is the same level as a
 * percentage; both stay 0 when the strength is not reported.
 */
private fun readNetworkStatus(context: Context): NetworkStatus {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or no capabilities for it, returns the NetworkStatus() defaults.
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        ?: return NetworkStatus()

    // Wi-Fi is checked first, so a network that reports both transports shows as Wi-Fi.
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
            // The application context is used for WifiManager so the manager does not hold on to
            // an activity.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // From Q on, WifiInfo comes from the capabilities. On older versions, or when
            // transportInfo is not a WifiInfo, it comes from the deprecated connectionInfo.
            @Suppress("DEPRECATION")
            val wifiInfo = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) capabilities.transportInfo as? WifiInfo else null)
                ?: wifiManager.connectionInfo
            // Without location access the SSID reads "<unknown ssid>", which is left out.
            val ssid = wifiInfo?.ssid?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
            @Suppress("DEPRECATION")
            val level = wifiInfo?.rssi?.let { WifiManager.calculateSignalLevel(it, 5) } ?: 0
            // calculateSignalLevel with 5 levels gives 0..4, and times 25 that becomes 0, 25, 50,
            // 75 or 100. For example, level 3 shows as 75%.
            NetworkStatus(NetworkType.WIFI, ssid, level, level * 25)
        }
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
            // The safe cast lets a device without telephony fall through to no operator name and
            // level 0.
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val operator = telephonyManager?.networkOperatorName?.takeIf { it.isNotBlank() }
            // signalStrength exists only from P; earlier versions report level 0.
            val level = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                telephonyManager?.signalStrength?.level ?: 0
            } else 0
            NetworkStatus(NetworkType.MOBILE, operator, level, level * 25)
        }
        else -> NetworkStatus()
    }
}
