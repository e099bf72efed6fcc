/*
 * Connects the PTP USB transport to the Android USB host API. initalize() must run first: it
 * claims the interface and picks the bulk IN, bulk OUT and interrupt IN endpoints that the other
 * methods use. Bulk reads and writes retry failed transfers and then throw. Event reads poll with
 * a short fixed timeout, and release() gives the interface back. One shared timeout, changed by
 * setTimeOut, governs bulk and control transfers.
 */
package com.gallenex.camera.dslr.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.util.Log
import com.rupiapps.ptp.connection.ptpusb.PtpUsbEndpoints
import com.rupiapps.ptp.exceptions.InitFailException
import com.rupiapps.ptp.exceptions.ReceiveDataException
import com.rupiapps.ptp.exceptions.SendDataException

/**
 * Android USB implementation of PtpUsbEndpoints.
 * Handles bulk and interrupt transfers using Android USB Host API.
 */
class AndroidUsbEndpoints(
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface
) : PtpUsbEndpoints {

    companion object {
        private const val TAG = "AndroidUsbEndpoints"
        /**
         * The value is in milliseconds, as passed to bulkTransfer and controlTransfer.
         */
        private const val DEFAULT_TIMEOUT = 5000
        /**
         * This is the total number of attempts, so at most two 50 ms pauses occur before giving
         * up.
         */
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 50L
    }

    private var endpointIn: UsbEndpoint? = null
    private var endpointOut: UsbEndpoint? = null
    private var endpointInterrupt: UsbEndpoint? = null
    private var timeout = DEFAULT_TIMEOUT

    override fun initalize() {
        Log.d(TAG, "Initializing USB endpoints for interface ${usbInterface.id}")

        // Claim the interface
        if (!connection.claimInterface(usbInterface, true)) {
            throw InitFailException(InitFailException.InitFailReason.ClaimFailed)
        }

        // Find endpoints
        for (i in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(i)

            Log.d(TAG, "Endpoint $i: type=${endpoint.type}, direction=${endpoint.direction}, " +
                    "address=0x${endpoint.address.toString(16)}, maxPacketSize=${endpoint.maxPacketSize}")

            when (endpoint.type) {
                UsbConstants.USB_ENDPOINT_XFER_BULK -> {
                    when (endpoint.direction) {
                        UsbConstants.USB_DIR_IN -> {
                            endpointIn = endpoint
                            Log.d(TAG, "Found BULK IN endpoint")
                        }
                        UsbConstants.USB_DIR_OUT -> {
                            endpointOut = endpoint
                            Log.d(TAG, "Found BULK OUT endpoint")
                        }
                    }
                }
                UsbConstants.USB_ENDPOINT_XFER_INT -> {
                    if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                        endpointInterrupt = endpoint
                        Log.d(TAG, "Found INTERRUPT endpoint")
                    }
                }
            }
        }

        // Only the bulk pair is required. A missing interrupt endpoint only affects non-bulk event
        // reads.
        if (endpointIn == null || endpointOut == null) {
            throw InitFailException(InitFailException.InitFailReason.NoEndpoints)
        }

        Log.d(TAG, "USB endpoints initialized successfully")
    }

    override fun release() {
        Log.d(TAG, "Releasing USB interface")
        try {
            connection.releaseInterface(usbInterface)
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing interface", e)
        }
    }

    override fun writeDataOut(buffer: ByteArray, length: Int): Int {
        val endpoint = endpointOut
            ?: throw SendDataException("Output endpoint not initialized")

        // bulkTransfer returns the byte count, or a negative value on failure, and 0 counts as
        // success. For results -1, -1, 5, the method returns 5 after two pauses. For three
        // negatives, it throws with no final pause.
        for (attempt in 0 until MAX_RETRIES) {
            val result = connection.bulkTransfer(endpoint, buffer, length, timeout)
            if (result >= 0) {
                return result
            }

            if (attempt < MAX_RETRIES - 1) {
                Log.w(TAG, "Bulk write failed (result=$result), retry ${attempt + 1}/$MAX_RETRIES")

                Thread.sleep(RETRY_DELAY_MS)
            }
        }

        throw SendDataException("Bulk transfer failed after $MAX_RETRIES retries")
    }

    override fun readDataIn(buffer: ByteArray): Int {
        val endpoint = endpointIn
            ?: throw ReceiveDataException("Input endpoint not initialized")

        for (attempt in 0 until MAX_RETRIES) {
            // The read asks for up to buffer.size bytes, so the result may be shorter, for example
            // when a short packet ends a transfer.
            val result = connection.bulkTransfer(endpoint, buffer, buffer.size, timeout)
            if (result >= 0) {
                return result
            }

            if (attempt < MAX_RETRIES - 1) {
                Log.w(TAG, "Bulk read failed (result=$result), retry ${attempt + 1}/$MAX_RETRIES")

                Thread.sleep(RETRY_DELAY_MS)
            }
        }

        throw ReceiveDataException("Bulk transfer failed after $MAX_RETRIES retries")
    }

    override fun getMaxPacketSizeOut(): Int {
        // 512 is the fallback before initalize() has run or when no such endpoint exists.
        return endpointOut?.maxPacketSize ?: 512
    }

    override fun getMaxPacketSizeIn(): Int {
        return endpointIn?.maxPacketSize ?: 512
    }

    override fun getMaxPacketSizeInterrupt(): Int {
        // 8 is the fallback when the interface has no interrupt IN endpoint.
        return endpointInterrupt?.maxPacketSize ?: 8
    }

    override fun controlTransfer(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray?
    ): Int {
        // A null buffer gives length 0, which suits requests with no data stage. The result,
        // including a negative failure code, is returned unchecked.
        val length = buffer?.size ?: 0
        return connection.controlTransfer(
            requestType,
            request,
            value,
            index,
            buffer,
            length,
            timeout
        )
    }

    override fun readEvent(buffer: ByteArray, bulk: Boolean) {
        // With bulk true, events are read from the same bulk IN endpoint used by readDataIn. The
        // transfer result is discarded, so the caller only sees what was written into the buffer.
        val endpoint = if (bulk) endpointIn else endpointInterrupt

        if (endpoint == null) {
            Log.w(TAG, "Event endpoint not available")
            return
        }

        // Short timeout so polling for events does not block long
        connection.bulkTransfer(endpoint, buffer, buffer.size, 100)
    }

    override fun setTimeOut(timeout: Int) {
        // A zero or negative value restores the default, so setTimeOut(0) gives 5000 ms. Event
        // polling keeps its fixed 100 ms regardless.
        this.timeout = if (timeout > 0) timeout else DEFAULT_TIMEOUT
    }
}
