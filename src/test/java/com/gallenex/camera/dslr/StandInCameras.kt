package com.gallenex.camera.dslr

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import com.gallenex.stubs.usbcamera.StandInDslrCamera
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/**
 * Plugs stand-in cameras into Robolectric's USB host: the device appears in UsbManager's device
 * list (with or without permission) and its transfers reach the camera through
 * [ShadowStandInUsbDeviceConnection]. Attach and detach also send the system's USB broadcasts;
 * a test idles the main looper to deliver them.
 */
object StandInCameras {

    /**
     * Every camera ever attached: a detached one stays here, unplugged, so transfers on a
     * connection still open to it fail the way they do on a real device instead of reaching
     * Robolectric's pipe, which blocks once nobody reads it.
     */
    private val cameras = CopyOnWriteArrayList<StandInDslrCamera>()

    /**
     * Detached cameras are searched too, so a connection left open still reaches its unplugged
     * camera.
     */
    fun forEndpoint(endpoint: UsbEndpoint): StandInDslrCamera? = cameras.firstOrNull { it.owns(endpoint) }

    fun attach(context: Context, camera: StandInDslrCamera, permissionGranted: Boolean = true) {
        // addIfAbsent, so attaching a camera again after a detach adds no duplicate.
        cameras.addIfAbsent(camera)
        // Listed before the broadcast, so a receiver can find the device in UsbManager's list.
        shadowOf(context.getSystemService(UsbManager::class.java))
            .addOrUpdateUsbDevice(camera.usbDevice, permissionGranted)
        context.sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera.usbDevice)
        )
    }

    fun detach(context: Context, camera: StandInDslrCamera) {
        // Unplugged first, so transfers fail before the device leaves the list and before the
        // broadcast goes out.
        camera.unplug()
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(camera.usbDevice)
        context.sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera.usbDevice)
        )
    }
}
