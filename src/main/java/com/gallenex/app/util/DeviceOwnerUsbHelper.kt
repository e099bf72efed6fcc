package com.gallenex.app.util

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

/**
 * USB permission for the DSLR on a device-owner (kiosk) device, where nobody is at hand to answer
 * the system's permission dialog.
 */
object DeviceOwnerUsbHelper {
    private const val TAG = "DeviceOwnerUsbHelper"

    /**
     * Returns a granter that gives this app USB permission for a camera without the dialog, or
     * null when the app is not the device owner.
     *
     * The granter answers whether UsbManager holds the permission afterwards; false lets the
     * caller fall back to the system dialog.
     */
    fun createPermissionGranter(context: Context): ((UsbDevice) -> Boolean)? {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Checked once, when the granter is made. The granter's answer still comes from
        // hasPermission on each call.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return null

        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return { device ->
            try {
                // UsbManager.grantPermission(UsbDevice) grants to the calling app; it is a system
                // API outside the public SDK, so it is reached by reflection. Where the platform
                // refuses it, the permission check below stays false.
                UsbManager::class.java.getMethod("grantPermission", UsbDevice::class.java)
                    .invoke(usbManager, device)
            } catch (e: Exception) {
                // A failure is only logged. The result below still counts a permission that was
                // granted earlier.
                Log.w(TAG, "Silent USB permission grant failed for ${device.deviceName}", e)
            }
            // The method is looked up again on every call to the granter.
            usbManager.hasPermission(device)
        }
    }
}
