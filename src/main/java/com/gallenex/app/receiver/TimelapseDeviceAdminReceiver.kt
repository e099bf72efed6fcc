package com.gallenex.app.receiver

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Device admin component of the kiosk (device owner) setup; policies in
 * `res/xml/device_admin_receiver.xml`.
 */
class TimelapseDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        private const val TAG = "TimelapseDeviceAdmin"

        /**
         * Reboots the device through DevicePolicyManager. Returns false when the app is not
         * device owner.
         */
        fun rebootDevice(context: Context): Boolean {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // DevicePolicyManager.reboot throws SecurityException unless the app is device owner;
            // this check returns false instead.
            if (!dpm.isDeviceOwnerApp(context.packageName)) {
                return false
            }
            Log.i(TAG, "Rebooting device as device owner")
            dpm.reboot(ComponentName(context, TimelapseDeviceAdminReceiver::class.java))
            return true
        }
    }
}
