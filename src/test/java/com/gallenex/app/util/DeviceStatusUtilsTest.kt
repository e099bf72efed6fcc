package com.gallenex.app.util

import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceStatusUtilsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun wifiNetwork_givesWifiTypeAndLevelFromRssi() {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // -50 is a strong signal, expected to map to level 4.
        capabilities.setSignalStrength(-50)

        val type = DeviceStatusUtils.getDetailedNetworkType(app, capabilities)

        assertEquals("wifi", type)
        assertEquals(4, DeviceStatusUtils.getSignalStrength(app, type, capabilities))
    }

    @Test
    fun noActiveNetwork_givesNoneAndNoSignal() {
        // Null capabilities stand for no active network: type "none" and signal 0.
        val type = DeviceStatusUtils.getDetailedNetworkType(app, null)

        assertEquals("none", type)
        assertEquals(0, DeviceStatusUtils.getSignalStrength(app, type, null))
    }
}
