package com.gallenex.camera.dslr

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Robolectric's ShadowUsbDeviceConnection sends every bulkTransfer, IN ones included, to its
 * outgoing stream, so nothing can answer a read. This shadow hands transfers on the endpoints of
 * an attached stand-in camera to that camera, in both directions, and leaves all others to
 * Robolectric. Register it with `@Config(shadows = [ShadowStandInUsbDeviceConnection::class])`
 * or the `shadows` key of robolectric.properties.
 */
@Implements(UsbDeviceConnection::class)
class ShadowStandInUsbDeviceConnection : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        StandInCameras.forEndpoint(endpoint)?.transfer(endpoint, buffer, 0, length)
            ?: super.bulkTransfer(endpoint, buffer, length, timeout)

    /**
     * Both overloads are shadowed because callers may use either one; the offset is passed on
     * unchanged.
     */
    @Implementation
    override fun bulkTransfer(
        endpoint: UsbEndpoint,
        buffer: ByteArray,
        offset: Int,
        length: Int,
        timeout: Int
    ): Int =
        StandInCameras.forEndpoint(endpoint)?.transfer(endpoint, buffer, offset, length)
            ?: super.bulkTransfer(endpoint, buffer, offset, length, timeout)
}
