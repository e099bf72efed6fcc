package com.gallenex.app.receiver

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimelapseDeviceAdminReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun rebootDevice_asDeviceOwner_returnsTrue() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Robolectric's shadow makes this receiver the device owner.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, TimelapseDeviceAdminReceiver::class.java))

        assertTrue(TimelapseDeviceAdminReceiver.rebootDevice(app))
    }

    @Test
    fun rebootDevice_withoutDeviceOwner_returnsFalse() {
        // No device owner is set, so the call returns false rather than throwing.
        assertFalse(TimelapseDeviceAdminReceiver.rebootDevice(app))
    }
}
