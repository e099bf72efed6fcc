/*
 * Controls a Sony camera over USB with the PTP protocol. connect picks a PTP-capable interface,
 * opens the device and builds a chain of endpoints, port, connection and session, then turns the
 * device info into a CameraInfo. The parameter reads, capture and delete operations reuse the
 * session that connect stored, and they return NotConnected when it is null or isConnected is
 * false. A capture takes a snapshot of the object handles, sends InitiateCapture, polls until new
 * handles show up steadily, downloads each new object with retries and then picks the JPEG and RAW
 * files. disconnect shuts down and clears all connection state, and property values go through the
 * compat database before the built-in code tables.
 */
package com.gallenex.camera.dslr.vendor.sony

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log

import com.gallenex.camera.dslr.api.CameraInfo
import com.gallenex.camera.dslr.api.CameraParameters
import com.gallenex.camera.dslr.api.DslrError
import com.gallenex.camera.dslr.api.JpegQuality
import com.gallenex.camera.dslr.api.WhiteBalance
import com.gallenex.camera.dslr.compat.PropertyResolver
import com.gallenex.camera.dslr.compat.ValueMapper
import com.gallenex.camera.dslr.compat.model.Quirk
import com.gallenex.camera.dslr.compat.repository.CameraCompatRepository
import com.gallenex.camera.dslr.ptp.FileDataCallback
import com.gallenex.camera.dslr.usb.AndroidUsbEndpoints
import com.gallenex.camera.dslr.vendor.CaptureOutput
import com.gallenex.camera.dslr.vendor.VendorStrategy
import com.rupiapps.ptp.connection.PtpSession
import com.rupiapps.ptp.connection.ptpusb.PtpConnection_Usb
import com.rupiapps.ptp.connection.ptpusb.PtpUsbPort
import com.rupiapps.ptp.packets.DeviceInfoPacket
import com.rupiapps.ptp.packets.ObjectInfoPacket

import java.io.File

/**
 * Sony-specific camera operations.
 *
 * - Property codes mostly in the 0xD2xx range
 * - Requires PC Remote mode on camera
 */
class SonyStrategy(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    context: Context
) : VendorStrategy {

    /**
     * Fixed values for logging, USB interface matching and object-handle queries.
     */
    companion object {
        private const val TAG = "SonyStrategy"

        // USB class codes
        private const val USB_CLASS_PTP = 6

        // Object handle query filters
        private const val FORMAT_ALL = 0  // All PTP formats
        /**
         * As an Int, -1 has the all-ones bit pattern 0xFFFFFFFF, which PTP GetObjectHandles takes
         * to mean every storage.
         */
        private const val STORAGE_ALL = -1  // All storage IDs
    }

    // Compat database for device-specific settings
    private val compatRepository = CameraCompatRepository.getInstance(context)
    /**
     * The resolver and mapper share one repository and are always tried before the built-in
     * SonyConstants codes and the local mapping tables.
     */
    private val propertyResolver = PropertyResolver.forSony(compatRepository)
    private val valueMapper = ValueMapper.forSony(compatRepository)

    // Active quirks for current connection
    private var quirks: Set<Quirk> = emptySet()

    override val vendorId = SonyConstants.VENDOR_ID
    override val vendorName = "Sony"

    /**
     * The connection fields are set together in connect and cleared together in disconnect;
     * isConnected needs both connection and ptpConnection.
     */
    private var connection: UsbDeviceConnection? = null
    private var ptpConnection: PtpConnection_Usb? = null
    private var ptpSession: PtpSession? = null

    private var deviceInfo: DeviceInfoPacket? = null

    /**
     * quirks is stored before anything can fail, so the disconnect calls on the error paths still
     * follow DONT_CLOSE_SESSION. Every failure, whether an early return or an exception, comes
     * back as Result.failure with SessionFailed and is never thrown.
     */
    override fun connect(quirks: Set<Quirk>): Result<CameraInfo> {
        this.quirks = quirks
        Log.d(TAG, "Connecting to Sony camera: ${device.deviceName}, quirks=$quirks")

        try {
            // Find the PTP interface
            val ptpInterface = findPtpInterface()
                ?: return Result.failure(DslrError.SessionFailed("No PTP interface found"))

            // Open USB connection
            connection = usbManager.openDevice(device)
                ?: return Result.failure(DslrError.SessionFailed("Failed to open USB connection"))

            // Create endpoints, port, and connection
            val endpoints = AndroidUsbEndpoints(connection!!, ptpInterface)
            // The order is fixed: the port wraps the endpoints on the opened connection, and the
            // PTP connection and session wrap the port.
            val port = PtpUsbPort(endpoints)
            ptpConnection = PtpConnection_Usb(port)

            // Create PTP session
            ptpSession = PtpSession(ptpConnection)

            // Connect and initialize
            Log.d(TAG, "Initializing PTP connection...")
            // The transport has to be connected and initialised before any session request such as
            // getDeviceInfo can go out.
            ptpConnection!!.connectAndInit(null, device.deviceName, null)

            // Get device info
            Log.d(TAG, "Getting device info...")
            // By this point the USB device and PTP connection are open, so disconnect releases
            // them before the failure is returned.
            val infoPacket = ptpSession!!.getDeviceInfo(false)
                ?: run {
                    disconnect()
                    return Result.failure(DslrError.SessionFailed("Failed to get device info"))
                }

            deviceInfo = DeviceInfoPacket(infoPacket)

            // Vendor and product IDs come from the USB descriptor; the other fields come from the
            // parsed PTP device info.
            val info = CameraInfo(
                vendorId = device.vendorId,
                productId = device.productId,
                manufacturer = deviceInfo!!.manufacturer,
                model = deviceInfo!!.model,
                serialNumber = deviceInfo!!.serialNumber,
                firmwareVersion = deviceInfo!!.deviceVersion
            )

            Log.i(TAG, "Connected to: ${info.manufacturer} ${info.model}")
            return Result.success(info)

        } catch (e: Exception) {
            Log.e(TAG, "Connection failed", e)
            disconnect()
            return Result.failure(DslrError.SessionFailed("Connection failed: ${e.message}", e))
        }
    }

    /**
     * Closing the PTP side and closing the USB handle each have their own try, so an error in the
     * first step still lets the device close. The fields are cleared either way, so isConnected is
     * false afterwards. The ?. calls make a second call do nothing beyond logging.
     */
    override fun disconnect() {
        Log.d(TAG, "Disconnecting...")

        try {
            // Skip CloseSession if the quirk is active.
            if (quirks.contains(Quirk.DONT_CLOSE_SESSION)) {
                Log.d(TAG, "Skipping CloseSession (DONT_CLOSE_SESSION quirk)")
                // Still disconnect the physical connection, just skip the PTP CloseSession
                ptpConnection?.disconnect()
            } else {
                // Close PTP session and disconnect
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

        ptpSession = null
        ptpConnection = null
        connection = null
        deviceInfo = null

        Log.d(TAG, "Disconnected")
    }

    /**
     * A null ptpConnection makes the comparison with true fail, so a half-built state reads as not
     * connected.
     */
    override fun isConnected(): Boolean {
        return connection != null && ptpConnection?.isConnected == true
    }

    /**
     * Reads only the battery level, for a quick check. The RAW and JPEG fields are filled in as
     * Unknown.
     */
    override fun readEssentialParameters(): Result<CameraParameters> {
        val session = ptpSession
            ?: return Result.failure(DslrError.NotConnected())

        if (!isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        return try {
            // BatteryLevel (0xD218 unless the compat DB provides another code)
            val batteryPropCode = propertyResolver.get("BatteryLevel") ?: SonyConstants.Property.BATTERY_LEVEL

            // If the mapper has no entry, the raw value is used as the percentage, so a raw 80
            // shows as "80%". If the read fails, batteryLevel is null and the display is
            // "Unknown".
            val batteryLevel = readProperty(session, batteryPropCode)
                ?.let { level ->
                    // Map raw value to percentage using compat DB
                    valueMapper.getBatteryPercent(level) ?: level
                }

            val params = CameraParameters(
                rawEnabled = null,
                rawDisplay = "Unknown",
                jpegQuality = JpegQuality.Unknown,
                jpegQualityDisplay = "Unknown",
                batteryPercent = batteryLevel,
                batteryDisplay = batteryLevel?.let { "$it%" } ?: "Unknown"
            )

            Log.d(TAG, "Essential parameters: battery=$batteryLevel%")
            Result.success(params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read essential parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read essential parameters: ${e.message}", e))
        }
    }

    /**
     * Each property read can give null by itself, so a camera that leaves out one property still
     * returns the others with "Unknown" labels instead of failing the whole call.
     */
    override fun readParameters(): Result<CameraParameters> {
        val session = ptpSession
            ?: return Result.failure(DslrError.NotConnected())

        if (!isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        return try {
            // Read key camera parameters, each with a fallback property code where one exists
            val isoValue = readProperty(session, SonyConstants.Property.ISO)
                ?: readProperty(session, SonyConstants.Property.ISO2)  // Fallback
            // The second property code is tried only when the first read gives null, which happens
            // when it throws or returns fewer than 2 bytes.
            val shutterSpeed = readProperty(session, SonyConstants.Property.SHUTTER_SPEED)
                ?: readProperty(session, SonyConstants.Property.SHUTTER_SPEED2)  // Fallback
            val aperture = readProperty(session, SonyConstants.Property.APERTURE)

            // Read WhiteBalance (0x5005)
            val whiteBalanceRaw = readProperty(session, SonyConstants.Property.WHITE_BALANCE)

            // Read BatteryLevel (0xD218 unless the compat DB provides another code)
            val batteryLevel = readProperty(session, propertyResolver.get("BatteryLevel") ?: SonyConstants.Property.BATTERY_LEVEL)
                ?.let { level -> valueMapper.getBatteryPercent(level) ?: level }

            // Map properties to readable values using CameraCompatDB
            val isoDisplay = isoValue?.let { iso ->
                valueMapper.getIsoLabel(iso) ?: "ISO $iso"
            } ?: "Unknown"

            // The compat label comes first; if there is none, the raw value goes through
            // formatShutterSpeed.
            val shutterDisplay = shutterSpeed?.let { speed ->
                valueMapper.getShutterSpeedLabel(speed) ?: formatShutterSpeed(speed)
            } ?: "Unknown"

            // The fallback treats the raw value as f-number times 100, so 560 shows as "f/5.6".
            val apertureDisplay = aperture?.let { f ->
                valueMapper.getApertureLabel(f) ?: "f/${f.toFloat() / 100}"
            } ?: "Unknown"

            val wbDisplay = whiteBalanceRaw?.let { wb ->
                valueMapper.getWhiteBalanceLabel(wb) ?: mapWhiteBalanceDisplay(wb)
            } ?: "Unknown"

            // Convert values to our format
            val shutterSpeedMicros = shutterSpeed?.let { it.toLong() * 100 }  // Sony uses 1/10000s units
            // Integer division keeps only the whole part: 560 gives 5.
            val apertureValue = aperture?.let { it / 100 }  // Sony uses f*100
            // The enum mapping uses the built-in table only, even when the compat mapper supplied
            // the display label.
            val wb = whiteBalanceRaw?.let { mapWhiteBalance(it) } ?: WhiteBalance.Unknown

            // shutterUs multiplies the raw 1/10000 s units by 100 to get microseconds, so a raw
            // 2500 becomes 250000, a quarter second.
            val params = CameraParameters(
                iso = isoValue,
                isoDisplay = isoDisplay,
                shutterUs = shutterSpeedMicros,
                shutterDisplay = shutterDisplay,
                aperture = apertureValue,
                apertureDisplay = apertureDisplay,
                rawEnabled = null,
                rawDisplay = "Unknown",
                jpegQuality = JpegQuality.Unknown,
                jpegQualityDisplay = "Unknown",
                whiteBalance = wb,
                whiteBalanceDisplay = wbDisplay,
                batteryPercent = batteryLevel,
                batteryDisplay = batteryLevel?.let { "$it%" } ?: "Unknown"
            )

            Result.success(params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read parameters: ${e.message}", e))
        }
    }

    /**
     * Sends PTP InitiateCapture (0x100E) with storage and format both 0, then reports the phases
     * "processing" and "transferring" through onPhaseChange. It fails when the first object
     * listing fails, when no new object appears or when nothing downloads.
     */
    override fun captureAndDownload(
        outputDir: File,
        downloadRaw: Boolean,
        onPhaseChange: ((String) -> Unit)?
    ): Result<CaptureOutput> {
        val session = ptpSession
            ?: return Result.failure(DslrError.NotConnected())

        if (!isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        return try {
            Log.d(TAG, "Starting Sony capture sequence...")

            // Note: Sony cameras require PC Remote mode to be enabled for remote capture.
            Log.w(TAG, "Note: Sony remote capture requires camera to be in PC Remote mode")

            // 1. Get current handles before capture. Without them, every object on the card would
            // look new, so the capture fails instead.
            val handlesBeforeCapture = getObjectHandles(session)
                ?: return Result.failure(DslrError.CaptureFailed("Failed to list objects before capture"))
            // These handles are the baseline; only handles missing from this set count as the new
            // capture.
            Log.d(TAG, "Handles before capture: ${handlesBeforeCapture.size}")

            // 2. InitiateCapture (0x100E)
            session.simpleRequest(
                0x100E.toShort(),
                intArrayOf(0, 0)
            )
            Log.d(TAG, "InitiateCapture sent")

            // 3. Poll for new object handles
            onPhaseChange?.invoke("processing")
            Log.d(TAG, "Phase: processing")

            // Blocks for up to about 30 seconds; an empty list means nothing new showed up in that
            // time.
            val newHandles = pollForNewObjects(session, handlesBeforeCapture)
            if (newHandles.isEmpty()) {
                return Result.failure(DslrError.CaptureFailed("No photo captured. Ensure camera is in PC Remote mode."))
            }
            Log.d(TAG, "Found ${newHandles.size} new object(s)")

            // 4. Download the objects
            onPhaseChange?.invoke("transferring")
            Log.d(TAG, "Phase: transferring")

            // Handles that fail to download are skipped, so there may be fewer files than
            // newHandles.
            val downloadedFiles = downloadObjects(session, newHandles, outputDir, downloadRaw)

            if (downloadedFiles.isEmpty()) {
                return Result.failure(DslrError.DownloadFailed("Failed to download photo"))
            }

            // Separate JPEG and RAW files
            val jpgFile = downloadedFiles.find {
                // lowercase() makes the match ignore case, so both "DSC0001.JPG" and "dsc0001.jpg"
                // match.
                it.name.lowercase().endsWith(".jpg")
            }
            val rawFile = downloadedFiles.find {
                it.name.lowercase().endsWith(".arw")
            }

            // Primary file is JPEG if available, then RAW, otherwise first file
            val primaryFile = jpgFile ?: rawFile ?: downloadedFiles.first()
            // With a JPG and an ARW, the JPG is primary and the ARW is the RAW file. With only an
            // ARW, it is primary and rawFile is null, so the same file is not reported twice.
            val rawFileToUse = if (primaryFile != rawFile) rawFile else null
            // This is the first handle in set-difference order, not necessarily the primary file's
            // handle. Callers that need every object should use handles.
            val deviceHandle = newHandles.first()

            Result.success(CaptureOutput(
                jpegFile = primaryFile,
                rawFile = rawFileToUse,
                objectHandle = deviceHandle,
                handles = newHandles
            ))

        } catch (e: Exception) {
            Log.e(TAG, "Capture and download failed", e)
            Result.failure(DslrError.CaptureFailed("Capture failed: ${e.message}", e))
        }
    }

    /**
     * Sends PTP DeleteObject (0x100B) with the handle and a format code of 0.
     */
    override fun deleteObject(handle: Int): Result<Unit> {
        val session = ptpSession
            ?: return Result.failure(DslrError.NotConnected())
        if (!isConnected()) return Result.failure(DslrError.NotConnected())

        return try {
            Log.d(TAG, "Deleting object handle: 0x${handle.toString(16)}")
            // DeleteObject (0x100B)
            session.simpleRequest(
                0x100B.toShort(),
                intArrayOf(handle, 0)
            )
            Log.d(TAG, "Object deleted")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete object", e)
            Result.failure(DslrError.DeleteFailed("Failed to delete: ${e.message}", e))
        }
    }

    /**
     * Stops at the first failure and returns it; deletions before it stay done. An empty list
     * succeeds at once.
     */
    override fun deleteObjects(handles: List<Int>): Result<Unit> {
        for (handle in handles) {
            val r = deleteObject(handle)
            if (r.isFailure) return r
        }
        return Result.success(Unit)
    }

    /**
     * The first pass looks for an interface of USB class 6 (still image). The second pass takes
     * the first interface with at least two endpoints. If neither pass finds one, connect fails.
     */
    private fun findPtpInterface(): UsbInterface? {
        // Look for PTP interface (class 0x06)
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == USB_CLASS_PTP) {
                return iface
            }
        }
        // Fall back to first interface with at least two endpoints
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.endpointCount >= 2) {
                return iface
            }
        }
        return null
    }

    /**
     * Returns null on an exception instead of an empty set, so callers can tell a failed listing
     * from an empty card.
     */
    private fun getObjectHandles(session: PtpSession): Set<Int>? {
        return try {
            session.getObjectHandles(STORAGE_ALL, FORMAT_ALL).toSet()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get object handles", e)
            null
        }
    }

    private fun pollForNewObjects(
        session: PtpSession,
        beforeHandles: Set<Int>
    ): List<Int> {
        // stableCount counts consecutive polls that found any new handle; the set does not have to
        // match between polls. Polls giving empty, {7}, {7,8}, {7,8} return {7,8} on the fourth
        // poll.
        var stableCount = 0
        // 150 polls at 200 ms each add up to 30 seconds of sleep, plus the time each listing
        // takes.
        for (i in 0 until 150) {  // Poll for up to 30 seconds
            Thread.sleep(200)
            val currentHandles = getObjectHandles(session).orEmpty()
            // Handles are diffed against the pre-capture snapshot, so only objects created after
            // InitiateCapture count. If listing fails, it is taken as an empty set, which reads
            // as "nothing new" and resets stability rather than aborting.
            val newHandles = currentHandles - beforeHandles

            // Wait until new handles have shown up in three consecutive polls
            if (newHandles.isNotEmpty()) {
                stableCount++
                if (stableCount >= 3) {
                    return newHandles.toList()
                }
            } else {
                stableCount = 0
            }
        }

        // Return any new handles we found
        val currentHandles = getObjectHandles(session).orEmpty()
        // One last listing after the loop returns whatever is new, even if it appeared in fewer
        // than three polls; the result may be empty.
        return (currentHandles - beforeHandles).toList()
    }

    private fun downloadObjects(
        session: PtpSession,
        handles: List<Int>,
        outputDir: File,
        downloadRaw: Boolean
    ): List<File> {
        val files = mutableListOf<File>()
        outputDir.mkdirs()

        for (handle in handles) {
            try {
                // Get object info to determine filename
                val objectInfoPacket = session.getObjectInfo(handle) ?: continue
                // A handle whose object info is null is skipped without a log entry.
                val objectInfo = ObjectInfoPacket(objectInfoPacket)

                // Object names come from the camera, so names that would resolve outside outputDir
                // are dropped.
                val file = fileInsideDir(outputDir, objectInfo.fileName)
                if (file == null) {
                    Log.w(TAG, "Skipping object 0x${handle.toString(16)} with invalid file name: ${objectInfo.fileName}")
                    continue
                }

                // Up to three attempts with an increasing delay between them
                for (attempt in 1..3) {
                    // Each attempt gets a new FileDataCallback that is closed in finally, even
                    // when getObject throws. The waits between attempts are 500 ms, then 1000 ms,
                    // and after a third failure the handle gives no file.
                    try {
                        val fileCallback = FileDataCallback(file)
                        try {
                            session.getObject(handle, fileCallback)
                        } finally {
                            fileCallback.close()
                        }
                        // The file is added only after getObject returns without an exception.
                        files.add(file)
                        Log.i(TAG, "Downloaded: ${objectInfo.fileName}")
                        break
                    } catch (e: Exception) {
                        Log.w(TAG, "Download attempt $attempt failed: ${e.message}")
                        if (attempt < 3) {
                            Thread.sleep(500L * attempt)
                        }
                    }
                }
            } catch (e: Exception) {
                // This catch covers one handle only, so the loop goes on to the remaining handles.
                Log.e(TAG, "Failed to process handle 0x${handle.toString(16)}", e)
            }
        }

        return files
    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first; with dir "/out",
     * the name "../x.jpg" resolves to "/x.jpg" and gives null. On success it returns the path
     * without canonicalising it.
     */
    private fun fileInsideDir(dir: File, name: String): File? {
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        // The trailing separator stops a sibling such as "/out2/a.jpg" from passing as inside
        // "/out".
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        return if (target.path.startsWith(prefix)) File(dir, name) else null
    }

    /**
     * Values of 4 or more bytes are read as little-endian 32-bit, and values of 2 or 3 bytes as
     * unsigned 16-bit, so bytes 0x10 0x80 give 0x8010. Shorter values and exceptions give null.
     */
    private fun readProperty(session: PtpSession, propCode: Int): Int? {
        return try {
            val value = session.getDevicePropValue(propCode.toShort())
            if (value != null && value.bufferSize >= 4) {
                value.getIntL(0)
            } else if (value != null && value.bufferSize >= 2) {
                value.getShortL(0).toInt() and 0xFFFF
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read property 0x${propCode.toString(16)}", e)
            null
        }
    }

    /**
     * Uses the same codes as mapWhiteBalanceDisplay, so a code added to one table should also go
     * into the other.
     */
    private fun mapWhiteBalance(value: Int): WhiteBalance {
        return when (value) {
            0x0002 -> WhiteBalance.Auto
            0x0004 -> WhiteBalance.Daylight
            0x0005 -> WhiteBalance.Fluorescent
            0x0006 -> WhiteBalance.Tungsten
            0x0007 -> WhiteBalance.Flash
            0x8010 -> WhiteBalance.Cloudy
            0x8011 -> WhiteBalance.Shade
            else -> WhiteBalance.Unknown
        }
    }

    /**
     * Format shutter speed from PTP value (1/10000s units).
     */
    private fun formatShutterSpeed(value: Int): String {
        // Zero is handled first, since the branches below divide 10000 by the value.
        if (value == 0) return "Unknown"
        return when {
            // For example, 25000 gives "2s" (truncated), 2500 gives "1/4", and 500 gives "1/20".
            value >= 10000 -> "${value / 10000}s"
            // Both this branch and the next use the same formula, so 2500 gives "1/4" and 3 gives
            // "1/3333".
            value >= 1000 -> "1/${10000 / value}"
            else -> "1/${10000 / value}"
        }
    }

    /**
     * Map white balance value to display string.
     */
    private fun mapWhiteBalanceDisplay(value: Int): String {
        // The fallback label used by readParameters when the compat mapper has no white balance
        // label.
        return when (value) {
            0x0002 -> "Auto"
            0x0004 -> "Daylight"
            0x0005 -> "Fluorescent"
            0x0006 -> "Tungsten"
            0x0007 -> "Flash"
            0x8010 -> "Cloudy"
            0x8011 -> "Shade"
            else -> "Unknown"
        }
    }
}
