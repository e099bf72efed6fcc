package com.gallenex.app.upload

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Observes network connectivity changes and provides a StateFlow
 * indicating whether the device is currently online.
 */
class NetworkObserver(context: Context) {

    companion object {
        private const val TAG = "NetworkObserver"
    }

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Runs during construction, so the flow holds a real value before start(). This relies on
     * connectivityManager being declared above, because property initializers run in order.
     */
    private val _isOnline = MutableStateFlow(checkCurrentConnectivity())

    /**
     * StateFlow indicating current online status.
     * Emits true when any network with internet access AND validated is available.
     */
    val isOnline: StateFlow<Boolean> = _isOnline

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Starts observing network changes.
     */
    fun start() {
        // Makes start() idempotent. Without this check a second call would register a second
        // callback on the system service.
        if (networkCallback != null) {
            Log.d(TAG, "Network observer already started")
            return
        }

        Log.i(TAG, "Starting network observer")

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available")
                // Don't immediately set to online - wait for onCapabilitiesChanged which confirms validation
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // Both capabilities are required. A network that reports INTERNET but has not
                // passed validation, such as one behind a sign-in portal, counts as offline unless
                // another validated network is still available.
                val online = (hasInternet && isValidated) || checkCurrentConnectivity()

                // StateFlow already ignores equal values, so this check mainly keeps the log to
                // real transitions.
                if (_isOnline.value != online) {
                    Log.i(TAG, "Network state changed: online=$online (internet=$hasInternet, validated=$isValidated)")
                    _isOnline.value = online
                }
            }

            override fun onLost(network: Network) {
                Log.i(TAG, "Network lost")
                // Recheck - another network might still be available
                val stillOnline = checkCurrentConnectivity()
                if (!stillOnline) {
                    _isOnline.value = false
                }
            }
        }

        // Stored before registering so that stop() can always find and unregister it.
        networkCallback = callback

        // The request filters only on INTERNET. Validation is checked in onCapabilitiesChanged, so
        // networks that are not yet validated still deliver callbacks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(request, callback)

        // Initial check
        _isOnline.value = checkCurrentConnectivity()
        Log.i(TAG, "Network observer started, initial state: online=${_isOnline.value}")
    }

    /**
     * Stops observing network changes.
     */
    fun stop() {
        networkCallback?.let { callback ->
            Log.i(TAG, "Stopping network observer")
            try {
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                Log.w(TAG, "Error unregistering network callback", e)
            }
            // Cleared even if unregistering threw, so a later start() can register again.
            networkCallback = null
        }
    }

    /**
     * Forces a re-check of current connectivity state.
     */
    fun checkConnectivityNow(): Boolean {
        val online = checkCurrentConnectivity()
        if (online != _isOnline.value) {
            Log.i(TAG, "Connectivity check found change: ${_isOnline.value} -> $online")
            _isOnline.value = online
        }
        return online
    }

    private fun checkCurrentConnectivity(): Boolean {
        // First check the active network specifically
        val activeNetwork = connectivityManager.activeNetwork
        // The active network is tried first. The loop below is a fallback that accepts any
        // validated network.
        if (activeNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return true
            }
        }

        // Also check all other networks
        val allNetworks = connectivityManager.allNetworks
        for (network in allNetworks) {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                Log.d(TAG, "Found alternate validated network: $network")
                return true
            }
        }

        return false
    }
}
