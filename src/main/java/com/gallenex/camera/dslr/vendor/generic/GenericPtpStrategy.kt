/*
 * Drives a USB camera through the VendorStrategy interface using only standard PTP requests.
 * connect picks a USB interface, opens the device and builds a chain of endpoints, port,
 * PtpConnection_Usb and PtpSession, then reads device info into a CameraInfo. Every later
 * operation first checks the stored session and isConnected, and disconnect tears the chain down
 * and clears those fields. Capture takes a snapshot of object handles, sends operation 0x100E,
 * polls until new handles stay present, downloads them with retries and sorts the files by
 * extension into a primary and a raw file. Property reads decode a 4-byte or 2-byte value and map
 * it to enums and display strings.
 */
package com.gallenex.camera.dslr.vendor.generic

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import com.gallenex.camera.dslr.api.CameraInfo
import com.gallenex.camera.dslr.api.CameraParameters
import com.gallenex.camera.dslr.api.DslrError
import com.gallenex.camera.dslr.api.JpegQuality
import com.gallenex.camera.dslr.api.ShootingMode
import com.gallenex.camera.dslr.api.WhiteBalance
import com.gallenex.camera.dslr.compat.model.Quirk
import com.gallenex.camera.dslr.ptp.FileDataCallback
import com.gallenex.camera.dslr.usb.AndroidUsbEndpoints
import com.gallenex.camera.dslr.vendor.CaptureOutput
import com.gallenex.camera.dslr.vendor.VendorStrategy
import com.rupiapps.ptp.connection.PtpSession
import com.rupiapps.ptp.connection.ptpusb.PtpConnection_Usb
import com.rupiapps.ptp.connection.ptpusb.PtpUsbEndpoints
import com.rupiapps.ptp.connection.ptpusb.PtpUsbPort
import com.rupiapps.ptp.packets.DeviceInfoPacket
import com.rupiapps.ptp.packets.ObjectInfoPacket
import java.io.File

/**
 * Generic PTP camera strategy.
 *
 * Uses only standard PTP operations. Vendor-specific features may not work.
 */
class GenericPtpStrategy(
    private val usbManager: UsbManager,
    private val device: UsbDevice
) : VendorStrategy {

    companion object {
        private const val TAG = "GenericPtpStrategy"
        /**
         * Zero is passed as the object-format argument both when listing handles and when deleting
         * an object.
         */
        private const val FORMAT_ALL = 0
        private const val STORAGE_ALL = -1
        /**
         * The USB still-image interface class, which findPtpInterface tries before its
         * endpoint-count fallback.
         */
        private const val USB_CLASS_PTP = 6
    }

    /**
     * Read once from the device at construction, so it stays the same across reconnects.
     */
    override val vendorId: Int = device.vendorId
    override val vendorName: String = "Generic"

    /**
     * The two nullable connection fields must both be set for isConnected to return true;
     * disconnect nulls them together with the session and device info.
     */
    private var connection: UsbDeviceConnection? = null
    private var ptpConnection: PtpConnection_Usb? = null
    private var ptpSession: PtpSession? = null
    private var deviceInfo: DeviceInfoPacket? = null
    /**
     * Stored by connect and read by disconnect. disconnect does not reset it, so the quirk choice
     * from the last connect still applies after teardown.
     */
    private var quirks: Set<Quirk> = emptySet()

    override fun connect(quirks: Set<Quirk>): Result<CameraInfo> {
        this.quirks = quirks
        Log.d(TAG, "Connecting to generic PTP camera: ${device.deviceName}")
        Log.w(TAG, "Using generic PTP strategy - vendor-specific features may not work")
        return try {
            // The interface is chosen before the device is opened. When no interface matches,
            // nothing has been opened and no cleanup is needed.
            val iface = findPtpInterface()
                ?: return Result.failure(DslrError.SessionFailed("No PTP interface found"))
            connection = usbManager.openDevice(device)
                ?: return Result.failure(DslrError.SessionFailed("Failed to open USB connection"))
            // The connection field was set non-null on the line above; the endpoints wrap that
            // handle and the chosen interface.
            val endpoints: PtpUsbEndpoints = AndroidUsbEndpoints(connection!!, iface)
            val port = PtpUsbPort(endpoints)
            ptpConnection = PtpConnection_Usb(port)
            ptpSession = PtpSession(ptpConnection)
            Log.d(TAG, "Initializing PTP connection...")
            ptpConnection!!.connectAndInit(null, device.deviceName, null)
            Log.d(TAG, "Getting device info...")
            // The USB handle and the PTP transport already exist at this point. A missing reply
            // therefore goes through disconnect before the failure is returned, so isConnected
            // reports false afterwards.
            val infoPacket = ptpSession!!.getDeviceInfo(false)
                ?: run {
                    disconnect()
                    return Result.failure(DslrError.SessionFailed("Failed to get device info"))
                }
            deviceInfo = DeviceInfoPacket(infoPacket)
            // All text fields come from the parsed DeviceInfoPacket, and the firmware version is
            // taken from its deviceVersion.
            val info = CameraInfo(
                vendorId = vendorId,
                productId = device.productId,
                manufacturer = deviceInfo!!.manufacturer,
                model = deviceInfo!!.model,
                serialNumber = deviceInfo!!.serialNumber,
                firmwareVersion = deviceInfo!!.deviceVersion
            )
            Log.i(TAG, "Connected to: ${info.manufacturer} ${info.model}")
            Log.w(TAG, "Warning: Using generic PTP - some features may not work correctly")
            Result.success(info)
        } catch (e: Exception) {
            Log.e(TAG, "Connection failed", e)
            // Any exception after the device is opened tears down whatever part of the chain was
            // built, then returns the error wrapped as SessionFailed.
            disconnect()
            Result.failure(DslrError.SessionFailed("Connection failed: ${e.message}", e))
        }
    }

    override fun disconnect() {
        Log.d(TAG, "Disconnecting...")
        // The PTP shutdown and the USB close each have their own try block, so the USB handle is
        // still closed when the session close throws.
        try {
            // With the quirk set, only the transport is disconnected and no session-close request
            // is sent to the camera.
            if (quirks.contains(Quirk.DONT_CLOSE_SESSION)) {
                Log.d(TAG, "Skipping CloseSession (DONT_CLOSE_SESSION quirk)")
                ptpConnection?.disconnect()
            } else {
                ptpSession?.closeAndDisconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error closing PTP session", e)
        }
        try {
            connection?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing USB connection", e)
        }
        // These fields are cleared even when closing failed, so later calls get NotConnected and
        // do not reuse a half-closed session.
        ptpSession = null
        ptpConnection = null
        connection = null
        deviceInfo = null
        Log.d(TAG, "Disconnected")
    }

    override fun isConnected(): Boolean {
        // ptpSession is not checked here, which is why callers test the session and this method
        // together.
        return connection != null && ptpConnection?.isConnected() == true
    }

    override fun readEssentialParameters(): Result<CameraParameters> {
        // Copying the field into a local lets the null check smart-cast, so the rest of the method
        // uses one session reference.
        val session = ptpSession
        if (session == null || !isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }
        return try {
            // Only the compression setting is read. For example, 2 is shown as "Level 2", while a
            // failed or too-short read gives null and "Unknown".
            val compression = readProperty(session, StandardPtpProperty.COMPRESSION_SETTING)
            val params = CameraParameters(
                jpegQuality = JpegQuality.Unknown,
                jpegQualityDisplay = compression?.let { "Level $it" } ?: "Unknown"
            )
            Log.d(TAG, "Essential parameters: compression=$compression")
            Result.success(params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read essential parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read essential parameters: ${e.message}", e))
        }
    }

    override fun readParameters(): Result<CameraParameters> {
        val session = ptpSession
        if (session == null || !isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }
        return try {
            // Each readProperty call returns null on its own failure, so one unsupported property
            // leaves only its own field unknown. The catch below handles only errors raised
            // outside those reads.
            val isoRaw = readProperty(session, StandardPtpProperty.EXPOSURE_INDEX)
            val shutterRaw = readProperty(session, StandardPtpProperty.EXPOSURE_TIME)
            val apertureRaw = readProperty(session, StandardPtpProperty.F_NUMBER)
            val wbRaw = readProperty(session, StandardPtpProperty.WHITE_BALANCE)
            val batteryRaw = readProperty(session, StandardPtpProperty.BATTERY_LEVEL)
            val expModeRaw = readProperty(session, StandardPtpProperty.EXPOSURE_PROGRAM_MODE)

            // Exposure time is in units of 0.0001 s, so multiplying by 100 gives microseconds: 40
            // becomes 4000 µs. The F-number is stored times 100, so 560 gives aperture 5 through
            // integer division and the display "f/5.6".
            val params = CameraParameters(
                mode = expModeRaw?.let { mapExposureMode(it) } ?: ShootingMode.Unknown,
                modeDisplay = expModeRaw?.let { mapExposureModeDisplay(it) } ?: "Unknown",
                iso = isoRaw,
                isoDisplay = isoRaw?.let { "ISO $it" } ?: "Unknown",
                shutterUs = shutterRaw?.toLong()?.times(100),
                shutterDisplay = shutterRaw?.let { formatShutterSpeed(it) } ?: "Unknown",
                aperture = apertureRaw?.let { it / 100 },
                apertureDisplay = apertureRaw?.let { "f/${it.toFloat() / 100}" } ?: "Unknown",
                jpegQuality = JpegQuality.Unknown,
                jpegQualityDisplay = "Unknown",
                whiteBalance = wbRaw?.let { mapWhiteBalance(it) } ?: WhiteBalance.Unknown,
                whiteBalanceDisplay = wbRaw?.let { mapWhiteBalanceDisplay(it) } ?: "Unknown",
                batteryPercent = batteryRaw,
                batteryDisplay = batteryRaw?.let { "$it%" } ?: "Unknown"
            )
            Result.success(params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read parameters: ${e.message}", e))
        }
    }

    override fun captureAndDownload(
        outputDir: java.io.File,
        downloadRaw: Boolean,
        onPhaseChange: ((String) -> Unit)?
    ): Result<CaptureOutput> {
        val session = ptpSession
        if (session == null || !isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }
        return try {
            Log.d(TAG, "Starting generic PTP capture...")
            Log.w(TAG, "Warning: Generic capture may not work on all cameras")

            // Get current handles to detect new objects. Without them, every object on the card
            // would look new, so the capture fails instead.
            val handlesBefore = getObjectHandles(session)
                ?: return Result.failure(DslrError.CaptureFailed("Failed to list objects before capture"))
            Log.d(TAG, "Handles before capture: ${handlesBefore.size}")

            // Use standard InitiateCapture - may not trigger save on all cameras
            session.simpleRequest(0x100E, intArrayOf(0x00000000, 0x00000000))
            Log.d(TAG, "InitiateCapture sent")

            // The callback is optional and only ever receives "processing" and then
            // "transferring". It gets no phase on failure.
            onPhaseChange?.invoke("processing")
            Log.d(TAG, "Phase: processing (waiting for camera to save)")

            // This blocks the calling thread for up to about 30 s while the camera writes the new
            // image.
            val newHandles = pollForNewObjects(session, handlesBefore)
            if (newHandles.isEmpty()) {
                return Result.failure(DslrError.CaptureFailed("No photo captured. Generic PTP capture may not be supported by this camera."))
            }

            Log.d(TAG, "Found ${newHandles.size} new object(s)")
            onPhaseChange?.invoke("transferring")
            Log.d(TAG, "Phase: transferring")

            // downloadObjects skips handles that cannot be fetched, so the list can be shorter
            // than newHandles. An empty list means nothing was saved.
            val downloadedFiles = downloadObjects(session, newHandles, outputDir, downloadRaw)
            if (downloadedFiles.isEmpty()) {
                return Result.failure(DslrError.DownloadFailed("Failed to download photo"))
            }

            // Extensions are compared in lower case, so IMG_01.JPG and img_01.jpeg both count as
            // JPEG.
            val jpegFile = downloadedFiles.find { file ->
                file.name.lowercase().let { name ->
                    name.endsWith(".jpg") || name.endsWith(".jpeg")
                }
            }
            val rawCandidate = downloadedFiles.find { file ->
                file.name.lowercase().let { name ->
                    name.endsWith(".raw") || name.endsWith(".dng") ||
                    name.endsWith(".cr2") || name.endsWith(".cr3") ||
                    name.endsWith(".nef") || name.endsWith(".arw") ||
                    name.endsWith(".raf") || name.endsWith(".orf") ||
                    name.endsWith(".rw2")
                }
            }
            // JPEG wins, then a raw file, then the first download. With [A.JPG, A.CR2] the primary
            // is A.JPG and the raw file is A.CR2. With only [A.NEF] the primary is A.NEF and the
            // raw file stays null. With only [A.TIF] the primary is A.TIF.
            val primaryFile = jpegFile ?: rawCandidate ?: downloadedFiles.first()

            // This keeps the same file from being reported as both the primary and the raw output.
            val rawFile = if (primaryFile != rawCandidate) rawCandidate else null

            // handles lists every new handle, including any whose download failed. The first one
            // follows the order in which the camera listed them after capture.
            Result.success(CaptureOutput(
                jpegFile = primaryFile,
                rawFile = rawFile,
                objectHandle = newHandles.first(),
                handles = newHandles
            ))
        } catch (e: Exception) {
            Log.e(TAG, "Capture and download failed", e)
            Result.failure(DslrError.CaptureFailed("Capture failed: ${e.message}", e))
        }
    }

    override fun deleteObject(handle: Int): Result<Unit> {
        val session = ptpSession
        if (session == null || !isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }
        return try {
            Log.d(TAG, "Deleting object handle: 0x${handle.toString(16)}")
            // Sends operation 0x100B with the handle and a zero format parameter. Success means
            // only that simpleRequest did not throw.
            session.simpleRequest(0x100B, intArrayOf(handle, FORMAT_ALL))
            Log.d(TAG, "Object deleted")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete object", e)
            Result.failure(DslrError.DeleteFailed("Failed to delete: ${e.message}", e))
        }
    }

    /**
     * Deletion stops at the first failure and returns that result. Handles deleted before it stay
     * deleted, and an empty list succeeds.
     */
    override fun deleteObjects(handles: List<Int>): Result<Unit> {
        for (handle in handles) {
            val result = deleteObject(handle)
            if (result.isFailure) {
                return result
            }
        }
        return Result.success(Unit)
    }

    // Helper methods

    private fun findPtpInterface(): UsbInterface? {
        // The first interface whose class is the still-image class wins.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == USB_CLASS_PTP) {
                return iface
            }
        }
        // Fallback: the first interface, by index, with at least two endpoints. null is returned
        // only when neither pass matches.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.endpointCount >= 2) {
                return iface
            }
        }
        return null
    }

    private fun getObjectHandles(session: PtpSession): Set<Int>? {
        return try {
            // STORAGE_ALL is -1, sent as 0xFFFFFFFF, which asks for all storages. Errors give
            // null, so callers can tell a failure from no objects.
            session.getObjectHandles(STORAGE_ALL, FORMAT_ALL).toSet()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get object handles", e)
            null
        }
    }

    /**
     * Returns only once three consecutive polls each see at least one handle absent from the
     * snapshot taken before capture. An empty or failed poll resets the count. With 30000 ms and
     * 200 ms steps this is at most 150 polls, about 30 s. After that, whatever difference exists
     * is returned, which may be empty.
     */
    private fun pollForNewObjects(
        session: PtpSession,
        beforeHandles: Set<Int>
    ): List<Int> {
        val maxWaitMs = 30000L
        val pollIntervalMs = 200L
        val maxIterations = (maxWaitMs / pollIntervalMs).toInt()
        var stableCount = 0

        Log.d(TAG, "Polling for new objects...")

        repeat(maxIterations) {
            Thread.sleep(pollIntervalMs)

            val afterHandles = getObjectHandles(session).orEmpty()
            val newHandles = afterHandles - beforeHandles

            if (newHandles.isNotEmpty()) {
                stableCount++
                if (stableCount >= 3) {
                    // The list returned is the difference from the third matching poll, which may
                    // hold more handles than the earlier polls saw.
                    return newHandles.toList()
                }
            } else {
                stableCount = 0
            }
        }

        val afterHandles = getObjectHandles(session).orEmpty()
        return (afterHandles - beforeHandles).toList()
    }

    @Suppress("SameParameterValue")
    private fun downloadObjects(
        session: PtpSession,
        handles: List<Int>,
        outputDir: java.io.File,
        downloadRaw: Boolean
    ): List<java.io.File> {
        val files = mutableListOf<java.io.File>()
        // The result of mkdirs is ignored. If the directory cannot be created, the file writes
        // below fail and count as failed attempts.
        outputDir.mkdirs()

        for (handle in handles) {
            try {
                // A handle with no object info is skipped without a log entry.
                val objectInfoPacket = session.getObjectInfo(handle) ?: continue
                val objectInfo = ObjectInfoPacket(objectInfoPacket)
                val fileName = objectInfo.fileName
                val outputFile = java.io.File(outputDir, fileName)
                // The camera supplies the name, so the canonical path is checked. A name such as
                // "../x.jpg" resolves outside outputDir and is skipped.
                if (!isInsideDir(outputDir, outputFile)) {
                    Log.w(TAG, "Skipping object 0x${handle.toString(16)} with invalid file name: $fileName")
                    continue
                }

                var success = false
                // Up to three attempts, with a 500 ms sleep after the first failure and 1000 ms
                // after the second. Each attempt writes to the same outputFile through a new
                // callback.
                for (attempt in 1..3) {
                    try {
                        val fileCallback = FileDataCallback(outputFile)
                        try {
                            session.getObject(handle, fileCallback)
                        } finally {
                            // Closing in finally releases the file writer even when getObject
                            // throws, before the next attempt reopens it.
                            fileCallback.close()
                        }
                        // The file is recorded only after getObject returns normally, so a failed
                        // attempt never adds a file to the list.
                        files.add(outputFile)
                        success = true
                        Log.i(TAG, "Downloaded: $fileName")
                        break
                    } catch (e: Exception) {
                        Log.w(TAG, "Download attempt $attempt failed: ${e.message}")
                        if (attempt < 3) {
                            Thread.sleep(500L * attempt)
                        }
                    }
                }
                if (!success) {
                    Log.e(TAG, "Failed to download $fileName after 3 attempts")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to process handle 0x${handle.toString(16)}", e)
            }
        }
        return files
    }

    private fun isInsideDir(dir: java.io.File, file: java.io.File): Boolean {
        // The trailing separator stops a sibling such as /out2/a.jpg from passing as inside /out.
        // canonicalPath also resolves ".." segments first.
        val basePath = dir.canonicalPath.trimEnd(java.io.File.separatorChar) + java.io.File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    private fun readProperty(session: PtpSession, propCode: Int): Int? {
        return try {
            // Property codes are sent as 16-bit values. Every code in StandardPtpProperty is below
            // 0x8000, so toShort keeps it intact.
            val response = session.getDevicePropValue(propCode.toShort())
            // The value width is taken from the reply size. Four or more bytes are read as a
            // 32-bit int. Two or three bytes are read as an unsigned 16-bit value, so a short of
            // -1 becomes 65535. Fewer than two bytes gives null.
            if (response != null && response.bufferSize >= 4) {
                response.getIntL(0)
            } else if (response != null && response.bufferSize >= 2) {
                response.getShortL(0).toInt() and 0xFFFF
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read property 0x${propCode.toString(16)}", e)
            null
        }
    }

    /**
     * Codes 1 to 4 map to modes and anything else becomes Unknown. The codes must stay in step
     * with mapExposureModeDisplay.
     */
    private fun mapExposureMode(value: Int): ShootingMode {
        return when (value) {
            0x0001 -> ShootingMode.Manual
            0x0002 -> ShootingMode.Program
            0x0003 -> ShootingMode.AperturePriority
            0x0004 -> ShootingMode.ShutterPriority
            else -> ShootingMode.Unknown
        }
    }

    /**
     * Codes 1 to 7 map to enum values and the rest become Unknown. The same codes must stay in
     * step with mapWhiteBalanceDisplay.
     */
    private fun mapWhiteBalance(value: Int): WhiteBalance {
        return when (value) {
            0x0001 -> WhiteBalance.Auto
            0x0002 -> WhiteBalance.Daylight
            0x0003 -> WhiteBalance.Tungsten
            0x0004 -> WhiteBalance.Fluorescent
            0x0005 -> WhiteBalance.Flash
            0x0006 -> WhiteBalance.Cloudy
            0x0007 -> WhiteBalance.Shade
            else -> WhiteBalance.Unknown
        }
    }

    /**
     * PTP ExposureTime is in units of 0.0001 s. For example, 20000 gives "2s", 2000 gives "1/5"
     * and 40 gives "1/250". Zero is reported as unknown, which also keeps the division by value
     * from seeing zero.
     */
    private fun formatShutterSpeed(value: Int): String {
        if (value == 0) return "Unknown"
        return when {
            // Whole seconds are truncated: 15000 (1.5 s) shows as "1s".
            value >= 10000 -> "${value / 10000}s"
            // Both remaining branches compute the same reciprocal. For example, 3 gives "1/3333"
            // through integer division.
            value >= 1000 -> "1/${10000 / value}"
            else -> "1/${10000 / value}"
        }
    }

    /**
     * Av and Tv are the display labels for codes 3 and 4, which mapExposureMode treats as aperture
     * and shutter priority.
     */
    private fun mapExposureModeDisplay(value: Int): String {
        return when (value) {
            0x0001 -> "Manual"
            0x0002 -> "Program"
            0x0003 -> "Av"
            0x0004 -> "Tv"
            else -> "Unknown"
        }
    }

    /**
     * The strings match the WhiteBalance names chosen for the same codes in mapWhiteBalance.
     */
    private fun mapWhiteBalanceDisplay(value: Int): String {
        return when (value) {
            0x0001 -> "Auto"
            0x0002 -> "Daylight"
            0x0003 -> "Tungsten"
            0x0004 -> "Fluorescent"
            0x0005 -> "Flash"
            0x0006 -> "Cloudy"
            0x0007 -> "Shade"
            else -> "Unknown"
        }
    }

    /** Standard PTP property codes. */
    private object StandardPtpProperty {
        /**
         * readProperty takes these values as Int and narrows them to the 16-bit code sent to the
         * camera.
         */
        const val BATTERY_LEVEL = 0x5001
        const val FUNCTIONAL_MODE = 0x5002
        const val IMAGE_SIZE = 0x5003
        const val COMPRESSION_SETTING = 0x5004
        const val WHITE_BALANCE = 0x5005
        const val F_NUMBER = 0x5007
        const val FOCAL_LENGTH = 0x5008
        const val FOCUS_DISTANCE = 0x5009
        const val FOCUS_MODE = 0x500A
        const val EXPOSURE_METERING_MODE = 0x500B
        const val FLASH_MODE = 0x500C
        const val EXPOSURE_TIME = 0x500D
        const val EXPOSURE_PROGRAM_MODE = 0x500E
        const val EXPOSURE_INDEX = 0x500F
        const val EXPOSURE_BIAS_COMPENSATION = 0x5010
        const val STILL_CAPTURE_MODE = 0x5013
    }
}
