/*
 * Drives a Nikon camera over USB with PTP. connect finds a PTP-class interface, or else any
 * interface with two or more endpoints, opens it, builds a PTP connection and session on it and
 * turns the device-info reply into a CameraInfo. The USB connection, PTP connection and session
 * are fields shared by every later call, so connect must succeed first; the read, capture and
 * delete methods return NotConnected otherwise, and disconnect clears them all. Parameter reads
 * fetch single property values and turn them into labels through the compatibility value mapper,
 * with local fallbacks. A capture lists the object handles, sends the capture request, polls until
 * new handles stay present and downloads them into the output directory.
 */
package com.gallenex.camera.dslr.vendor.nikon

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
import com.rupiapps.ptp.connection.ptpusb.PtpUsbEndpoints
import com.rupiapps.ptp.connection.ptpusb.PtpUsbPort
import com.rupiapps.ptp.packets.DeviceInfoPacket
import com.rupiapps.ptp.packets.ObjectInfoPacket
import java.io.File

/**
 * Nikon vendor strategy implementation.
 *
 * Handles Nikon DSLR cameras using PTP protocol with Nikon-specific extensions.
 */
class NikonStrategy(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    context: Context
) : VendorStrategy {

    override val vendorId: Int = NikonConstants.VENDOR_ID
    override val vendorName: String = "Nikon"

    /**
     * Set in connect and cleared in disconnect; a non-null value is one of the two checks in
     * isConnected.
     */
    private var connection: UsbDeviceConnection? = null
    private var ptpConnection: PtpConnection_Usb? = null
    private var ptpSession: PtpSession? = null
    private var deviceInfo: DeviceInfoPacket? = null
    /**
     * The repository feeds both the property resolver, which gives property codes by name, and the
     * value mapper, which turns raw values into labels.
     */
    private val compatRepository = CameraCompatRepository.getInstance(context)
    private val propertyResolver = PropertyResolver.forNikon(compatRepository)
    private val valueMapper = ValueMapper.forNikon(compatRepository)
    /**
     * Kept from the last connect call so that disconnect can honour DONT_CLOSE_SESSION; disconnect
     * does not reset it.
     */
    private var quirks: Set<Quirk> = emptySet()

    companion object {
        private const val TAG = "NikonStrategy"
        private const val USB_CLASS_PTP = 6

        // Poll settings
        private const val POLL_INTERVAL_MS = 200L
        private const val MAX_POLL_COUNT = 150  // 30 seconds timeout
        // New handles must be present on this many polls in a row, about 600 ms at the poll
        // interval, before polling stops early.
        private const val STABLE_COUNT_THRESHOLD = 3
        // With FORMAT_ALL, passed to GetObjectHandles so that objects from every storage and of
        // any format are listed.
        private const val STORAGE_ALL = -1
        private const val FORMAT_ALL = 0
    }

    /**
     * The quirks are stored before anything else, so a disconnect from a failed connect already
     * sees them.
     */
    override fun connect(quirks: Set<Quirk>): Result<CameraInfo> {
        this.quirks = quirks
        Log.d(TAG, "Connecting to Nikon camera: ${device.deviceName}, quirks=$quirks")

        return try {
            // Find PTP interface
            val ptpInterface = findPtpInterface()
            // Early failures before the USB connection is opened need no cleanup. A failure after
            // opening calls disconnect before returning.
            if (ptpInterface == null) {
                return Result.failure(DslrError.SessionFailed("No PTP interface found"))
            }

            // Open USB connection
            val openedConnection = usbManager.openDevice(device)
            if (openedConnection == null) {
                return Result.failure(DslrError.SessionFailed("Failed to open USB connection"))
            }
            // Stored only after a non-null open, so disconnect never tries to close a connection
            // that was not opened.
            connection = openedConnection

            // Initialize PTP connection
            val endpoints: PtpUsbEndpoints = AndroidUsbEndpoints(connection!!, ptpInterface)
            val port = PtpUsbPort(endpoints)
            ptpConnection = PtpConnection_Usb(port)
            ptpSession = PtpSession(ptpConnection)

            Log.d(TAG, "Initializing PTP connection...")
            // The transport must be initialised here before any session request; getDeviceInfo
            // below depends on it.
            ptpConnection!!.connectAndInit(null, device.deviceName, null)

            // Get device info
            Log.d(TAG, "Getting device info...")
            // A null reply counts as failure, and disconnect then tears down the half-built PTP
            // objects as well as the USB connection.
            val devInfoBytes = ptpSession!!.getDeviceInfo(false)
            if (devInfoBytes == null) {
                disconnect()
                return Result.failure(DslrError.SessionFailed("Failed to get device info"))
            }

            deviceInfo = DeviceInfoPacket(devInfoBytes)

            // Vendor and product ids come from the USB descriptor, while the text fields come from
            // the camera's own device-info reply.
            val cameraInfo = CameraInfo(
                vendorId = device.vendorId,
                productId = device.productId,
                manufacturer = deviceInfo!!.manufacturer,
                model = deviceInfo!!.model,
                serialNumber = deviceInfo!!.serialNumber,
                firmwareVersion = deviceInfo!!.deviceVersion
            )

            Log.i(TAG, "Connected to: ${cameraInfo.manufacturer} ${cameraInfo.model}")
            Result.success(cameraInfo)
        } catch (e: Exception) {
            Log.e(TAG, "Connection failed", e)
            // Any exception thrown in the try releases the connection and is wrapped in
            // SessionFailed with the cause attached.
            disconnect()
            Result.failure(DslrError.SessionFailed("Connection failed: ${e.message}", e))
        }
    }

    /**
     * The PTP close and the USB close are guarded separately, so an exception in the first still
     * lets the second run. The fields are nulled after both, so isConnected reports false even if
     * a close threw, and a second call finds only nulls and does nothing beyond logging.
     */
    override fun disconnect() {
        Log.d(TAG, "Disconnecting...")
        try {
            // Skip CloseSession if quirk DONT_CLOSE_SESSION is set
            if (quirks.contains(Quirk.DONT_CLOSE_SESSION)) {
                Log.d(TAG, "Skipping CloseSession (DONT_CLOSE_SESSION quirk)")
                // Only the transport is dropped here; the camera's PTP session is left open.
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

        ptpSession = null
        ptpConnection = null
        connection = null
        deviceInfo = null
        Log.d(TAG, "Disconnected")
    }

    /**
     * Both the USB handle and a PTP connection that reports itself connected are needed; a null
     * PTP connection gives false.
     */
    override fun isConnected(): Boolean =
        connection != null && ptpConnection?.isConnected == true

    /**
     * Reads only two properties. Their codes are looked up by name through the property resolver,
     * with the built-in Nikon codes used when the resolver has none.
     */
    override fun readEssentialParameters(): Result<CameraParameters> {
        val session = ptpSession ?: return Result.failure(DslrError.NotConnected())
        // The session check above catches a strategy that never connected; this one also catches a
        // transport that has since dropped.
        if (!isConnected()) return Result.failure(DslrError.NotConnected())

        return try {
            // Lightweight reads: just battery and image quality for RAW determination
            val batteryCode = propertyResolver.get("BatteryLevel") ?: NikonConstants.Property.BATTERY_LEVEL
            val qualityCode = propertyResolver.get("CompressionSetting") ?: NikonConstants.Property.IMAGE_QUALITY

            // readProperty catches its own errors and returns null, so a failed read leaves that
            // field unknown instead of failing the whole call.
            val batteryRaw = readProperty(session, batteryCode)

            // Read image quality
            val imageQtyRaw = readProperty(session, qualityCode)

            // Map battery: raw value -> display percentage using value mapper
            val batteryLevel = batteryRaw?.let { raw ->
                valueMapper.getBatteryPercent(raw) ?: raw
            }

            // Map image quality
            val (isRaw, quality) = if (imageQtyRaw != null) {
                mapNikonQuality(imageQtyRaw)
            } else {
                Pair(null, JpegQuality.Unknown)
            }

            // A null isRaw (unknown quality) is labelled as JPEG and jpegEnabled is true, the same
            // as a known JPEG setting. RAW + JPEG (quality Fine) also keeps JPEG enabled.
            val imageFormatLabel = if (isRaw == true) "NEF" else "JPEG"
            // Only quality values 3 and 4, which map to (true, Raw), make this false; values 5 and
            // 6 map to (true, Fine) and keep it true.
            val jpegEnabled = isRaw != true || quality != JpegQuality.Raw

            // Only the battery and format fields are set; the exposure and white-balance fields
            // take the constructor's defaults.
            val parameters = CameraParameters(
                batteryPercent = batteryLevel,
                batteryDisplay = batteryLevel?.let { "$it%" } ?: "Unknown",
                rawEnabled = isRaw,
                rawDisplay = if (isRaw == true) "RAW" else "Off",
                jpegEnabled = jpegEnabled,
                jpegDisplay = if (jpegEnabled) "JPEG" else "Off",
                jpegQuality = quality,
                jpegQualityDisplay = imageFormatLabel
            )

            Log.d(TAG, "Essential parameters: rawEnabled=$isRaw, battery=$batteryLevel%")
            Result.success(parameters)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read essential parameters", e)
            // Any exception thrown inside the try is wrapped as ParameterReadFailed with the cause
            // attached.
            Result.failure(DslrError.ParameterReadFailed("Failed to read essential parameters: ${e.message}", e))
        }
    }

    /**
     * Reads six properties with the fixed Nikon codes rather than through the property resolver,
     * then builds a label for each, preferring the value mapper and falling back to local
     * formatting.
     */
    override fun readParameters(): Result<CameraParameters> {
        val session = ptpSession ?: return Result.failure(DslrError.NotConnected())
        if (!isConnected()) return Result.failure(DslrError.NotConnected())

        return try {
            // Read camera properties using property codes:
            // 0x500F = ISO, 0xD100 = Shutter, 0x5007 = Aperture (f-number x100),
            // 0x5005 = White balance, 0x5001 = Battery level, 0x5004 = Image quality
            val isoRaw = readProperty(session, NikonConstants.Property.ISO)
            val shutterSecondsRaw = readProperty(session, NikonConstants.Property.SHUTTER_SPEED)
            val apertureRaw = readProperty(session, NikonConstants.Property.APERTURE)
            val wbRaw = readProperty(session, NikonConstants.Property.WHITE_BALANCE)
            val batteryLevelRaw = readProperty(session, NikonConstants.Property.BATTERY_LEVEL)

            // Read image quality
            val imageQtyRaw = readProperty(session, NikonConstants.Property.IMAGE_QUALITY)

            // Create readable strings using the value mapper
            val aperture = if (apertureRaw != null) valueMapper.getApertureLabel(apertureRaw) ?: "f/${apertureRaw.toFloat()/100}" else "Unknown"
            val shutterSpeed = if (shutterSecondsRaw != null) valueMapper.getShutterSpeedLabel(shutterSecondsRaw) ?: formatShutterSpeed(shutterSecondsRaw) else "Unknown"
            // An ISO reading of 400 with no mapped label shows "ISO 400".
            val iso = if (isoRaw != null) valueMapper.getIsoLabel(isoRaw) ?: "ISO $isoRaw" else "Unknown"

            // Shutter speed value (raw value x 100)
            val shutterSpeedValue = shutterSecondsRaw?.toLong()?.times(100)

            // F-number value (raw aperture / 100)
            val fnumberValue = apertureRaw?.let { it / 100 }

            // Battery label
            val batteryLevelLabel = batteryLevelRaw?.let { "$it%" } ?: "Unknown"

            // Map image quality to RAW/JPEG booleans (only when quality is available)
            val (isRaw, quality) = if (imageQtyRaw != null) {
                mapNikonQuality(imageQtyRaw)
            } else {
                Pair(null, JpegQuality.Unknown)
            }

            val imageFormatLabel = if (isRaw == true) "NEF" else "JPEG"
            // RAW + JPEG (quality Fine) saves a JPEG too, so only RAW alone disables it
            val jpegEnabled = isRaw != true || quality != JpegQuality.Raw

            // Map white balance
            val whiteBalance = if (wbRaw != null) mapWhiteBalance(wbRaw) else WhiteBalance.Unknown
            // The enum comes from the local table, while the label prefers the value mapper, so a
            // code the mapper knows but the table lacks gives WhiteBalance.Unknown with a named
            // label.
            val wbParamLabel = if (wbRaw != null) valueMapper.getWhiteBalanceLabel(wbRaw) ?: mapWhiteBalanceDisplay(wbRaw) else "Unknown"

            // Create typed parameters
            val parameters = CameraParameters(
                // Exposure
                shutterDisplay = shutterSpeed,
                shutterUs = shutterSpeedValue,
                apertureDisplay = aperture,
                aperture = fnumberValue,
                isoDisplay = iso,
                iso = isoRaw,
                rawEnabled = isRaw,
                rawDisplay = if (isRaw == true) "RAW" else "Off",
                jpegEnabled = jpegEnabled,
                jpegDisplay = if (jpegEnabled) "JPEG" else "Off",
                jpegQuality = quality,
                jpegQualityDisplay = imageFormatLabel,
                batteryPercent = batteryLevelRaw,
                batteryDisplay = batteryLevelLabel,
                whiteBalance = whiteBalance,
                whiteBalanceDisplay = wbParamLabel
            )

            Result.success(parameters)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read parameters: ${e.message}", e))
        }
    }

    /**
     * Runs the whole shot: a handle listing, the capture request, polling for handles missing from
     * that listing, download of those objects and the choice of a JPEG and a RAW file from what
     * arrived. onPhaseChange is called with "processing" before polling and "transferring" before
     * downloading, on the calling thread, which blocks through every sleep and poll.
     */
    override fun captureAndDownload(
        outputDir: File,
        downloadRaw: Boolean,
        onPhaseChange: ((String) -> Unit)?
    ): Result<CaptureOutput> {
        val session = ptpSession ?: return Result.failure(DslrError.NotConnected())
        if (!isConnected()) return Result.failure(DslrError.NotConnected())

        return try {
            Log.d(TAG, "Starting Nikon capture sequence...")

            // Get current handles before capture. Without them, every object on the card would
            // look new, so the capture fails instead.
            val handlesBefore = getObjectHandles(session)
                ?: return Result.failure(DslrError.CaptureFailed("Failed to list objects before capture"))
            Log.d(TAG, "Handles before capture: ${handlesBefore.size}")

            // Nikon capture commands: 0x90C1, then 0x90C0 after a short delay
            var captureOk = false
            // An exception from either Nikon request leaves captureOk false and falls through to
            // the standard request; the two Nikon requests are spaced 500 ms apart.
            try {
                session.simpleRequest(NikonConstants.OperationCode.AF_DRIVE.toShort(), null)
                Thread.sleep(500)
                session.simpleRequest(NikonConstants.OperationCode.CAPTURE.toShort(), null)
                captureOk = true
                Log.d(TAG, "Nikon capture command sent")
            } catch (e: Exception) {
                Log.w(TAG, "Nikon capture failed, trying standard PTP", e)
            }

            // If Nikon capture didn't work, try standard PTP InitiateCapture (0x100E)
            if (!captureOk) {
                // The two zero parameters are InitiateCapture's storage and format fields. An
                // exception here is not caught locally and ends the call through the outer catch
                // as CaptureFailed.
                session.simpleRequest(0x100E.toShort(), intArrayOf(0, 0))
                Log.d(TAG, "Standard InitiateCapture sent")
            }

            // Poll for new objects
            onPhaseChange?.invoke("processing")
            Log.d(TAG, "Phase: processing")
            val newHandles = pollForNewObjects(session, handlesBefore)

            // Empty means no new handle appeared, not even in the final listing taken after the
            // poll limit.
            if (newHandles.isEmpty()) {
                return Result.failure(DslrError.CaptureFailed("No photo captured"))
            }

            Log.d(TAG, "Found ${newHandles.size} new object(s)")

            // Download
            onPhaseChange?.invoke("transferring")
            Log.d(TAG, "Phase: transferring")
            val downloaded = downloadObjects(session, newHandles, outputDir, downloadRaw)

            // Empty can mean every download failed, that every new object was RAW while
            // downloadRaw was false, or that their names were rejected.
            if (downloaded.isEmpty()) {
                return Result.failure(DslrError.DownloadFailed("Failed to download photo"))
            }

            val jpeg = downloaded.firstOrNull { it.name.lowercase().endsWith(".jpg") }
            val raw = downloaded.firstOrNull {
                val n = it.name.lowercase()
                n.endsWith(".nef") || n.endsWith(".nrw")
            }
            // For a RAW+JPEG shot both a .jpg and a .nef are found and reported separately. For a
            // RAW-only shot the NEF becomes jpegFile and rawFile is null, so one file is never
            // reported twice. With neither extension the first downloaded file is used.
            val selectedJpeg = jpeg ?: raw ?: downloaded.first()
            val selectedRaw = if (selectedJpeg == raw) null else raw

            // objectHandle is the first handle in polling order, not the handle of the chosen
            // file; handles lists every new object so callers can delete them together.
            Result.success(
                CaptureOutput(
                    jpegFile = selectedJpeg,
                    rawFile = selectedRaw,
                    objectHandle = newHandles.first(),
                    handles = newHandles
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Capture and download failed", e)
            Result.failure(DslrError.CaptureFailed("Capture failed: ${e.message}", e))
        }
    }

    /**
     * Sends the standard PTP DeleteObject request, passing 0 as its second parameter, the object
     * format.
     */
    override fun deleteObject(handle: Int): Result<Unit> {
        val session = ptpSession ?: return Result.failure(DslrError.NotConnected())
        if (!isConnected()) return Result.failure(DslrError.NotConnected())

        return try {
            Log.d(TAG, "Deleting object handle: 0x${handle.toString(16)}")
            session.simpleRequest(0x100B.toShort(), intArrayOf(handle, 0))
            Log.d(TAG, "Object deleted")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete object", e)
            Result.failure(DslrError.DeleteFailed("Failed to delete: ${e.message}", e))
        }
    }

    /**
     * Deletes in list order and returns the first failure at once; handles deleted before it stay
     * deleted, and an empty list succeeds.
     */
    override fun deleteObjects(handles: List<Int>): Result<Unit> {
        for (h in handles) {
            val result = deleteObject(h)
            if (result.isFailure) return result
        }
        return Result.success(Unit)
    }

    // ========== Private Cross-Vendor Helpers ==========

    private fun findPtpInterface(): UsbInterface? {
        // Class 6 is the USB still-image class that PTP cameras report.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == USB_CLASS_PTP) {
                return iface
            }
        }
        // Fallback: return first interface with at least two endpoints
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Any interface with two or more endpoints is accepted here, whatever their directions
            // or types.
            if (iface.endpointCount >= 2) {
                return iface
            }
        }
        return null
    }

    private fun getObjectHandles(session: PtpSession): Set<Int>? {
        return try {
            // A failed listing gives null. Before capture, this fails the capture. During
            // polling, it is taken as empty, looks like "nothing new yet" and resets the streak.
            session.getObjectHandles(STORAGE_ALL, FORMAT_ALL).toSet()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get object handles", e)
            null
        }
    }

    /**
     * Each listing comes after a sleep, so the first check is 200 ms after the capture request.
     * The streak counts polls in a row that show any new handle, not the same set, and a poll with
     * none resets it. Example: new handles seen on polls 4, 5 and 6 are returned on poll 6, about
     * 1.2 s in. If the limit passes without a streak of three, one last listing is taken and
     * whatever is new then is returned, possibly nothing.
     */
    private fun pollForNewObjects(
        session: PtpSession,
        beforeHandles: Set<Int>
    ): List<Int> {
        var stableCount = 0

        repeat(MAX_POLL_COUNT) {
            Thread.sleep(POLL_INTERVAL_MS)
            val currentHandles = getObjectHandles(session).orEmpty()
            val newHandles = currentHandles - beforeHandles

            if (newHandles.isNotEmpty()) {
                stableCount++
                if (stableCount >= STABLE_COUNT_THRESHOLD) {
                    // The set from this third poll is returned, so objects that appeared during
                    // the streak are included.
                    return newHandles.toList()
                }
            } else {
                stableCount = 0
            }
        }

        val finalHandles = getObjectHandles(session).orEmpty()
        return (finalHandles - beforeHandles).toList()
    }

    /**
     * Failures are per handle: a missing object info, a skipped RAW, a rejected name or three
     * failed attempts move on to the next handle without stopping the rest. The returned list
     * holds only completed files, in handle order.
     */
    private fun downloadObjects(
        session: PtpSession,
        handles: List<Int>,
        outputDir: File,
        downloadRaw: Boolean
    ): List<File> {
        val files = mutableListOf<File>()

        // Ensure directory exists
        outputDir.mkdirs()

        handles.forEach { handle ->
            try {
                // Get object info directly as ObjectInfoPacket
                val objInfo = session.getObjectInfo(handle) ?: return@forEach
                val packet = ObjectInfoPacket(objInfo)
                // formatCode is 16 bits wide; masking with 0xFFFF turns a negative short into its
                // unsigned value so it compares equal to the format constants.
                val fmt = packet.formatCode.toInt() and 0xFFFF

                // Check if we should skip RAW files
                if (!downloadRaw && (fmt == NikonConstants.FormatCode.NEF || fmt == NikonConstants.FormatCode.NRW)) {
                    Log.d(TAG, "Skipping RAW file: ${packet.fileName}")
                    return@forEach
                }

                // The file name comes from the camera, so the resolved path is checked to stay
                // inside outputDir before anything is written.
                val file = File(outputDir, packet.fileName)
                if (!isInsideDirectory(outputDir, file)) {
                    Log.w(TAG, "Skipping object with invalid file name: ${packet.fileName}")
                    return@forEach
                }

                // Download with retry
                for (attempt in 1..3) {
                    // Up to three attempts, with a wait of 500 ms after the first failure and 1000
                    // ms after the second; no wait follows the third.
                    try {
                        val callback = FileDataCallback(file)
                        try {
                            session.getObject(handle, callback)
                        } catch (e: Throwable) {
                            // The callback is closed on the failure path as well as after success,
                            // so its file is released either way before the exception is rethrown.
                            callback.close()
                            throw e
                        }
                        callback.close()
                        // A file is listed only after getObject returned and the callback was
                        // closed.
                        files.add(file)
                        Log.i(TAG, "Downloaded: ${packet.fileName}")
                        break
                    } catch (e: Exception) {
                        Log.w(TAG, "Download attempt $attempt failed: ${e.message}")
                        if (attempt < 3) Thread.sleep(500L * attempt)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to process handle 0x${handle.toString(16)}", e)
            }
        }

        return files
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, before comparing. A
     * separator is appended to the base so that "/out2/x" does not match "/out", and a name that
     * resolves to the directory itself fails. canonicalFile can throw; the per-handle catch in
     * downloadObjects then skips that object.
     */
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalFile.path
        val filePath = file.canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return filePath.startsWith(prefix)
    }

    // ========== Nikon-specific Helpers ==========

    private fun readProperty(session: PtpSession, propCode: Int): Int? {
        // A reply of four or more bytes is read as an int from its first four bytes, and a two- or
        // three-byte reply as an unsigned 16-bit value, so 0xFFFF gives 65535 rather than -1. A
        // null reply, a shorter reply or an exception gives null.
        return try {
            val value = session.getDevicePropValue(propCode.toShort())
            when {
                value == null -> null
                value.bufferSize >= 4 -> value.getIntL(0)
                value.bufferSize >= 2 -> {
                    (value.getShortL(0).toInt() and 0xFFFF)
                }
                else -> null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read property 0x${propCode.toString(16)}", e)
            null
        }
    }

    /**
     * Maps a Nikon image quality value to a RAW flag and JPEG quality level.
     *
     * Unknown values map to rawEnabled=null, quality=Unknown.
     */
    private fun mapNikonQuality(ptpValue: Int): Pair<Boolean?, JpegQuality> = when (ptpValue) {
        // Values 0 to 2 are JPEG only, 3 and 4 RAW only, and 5 and 6 RAW plus JPEG; every JPEG
        // case reports Fine.
        0 -> Pair(false, JpegQuality.Fine)
        1 -> Pair(false, JpegQuality.Fine)
        2 -> Pair(false, JpegQuality.Fine)
        3 -> Pair(true, JpegQuality.Raw)
        4 -> Pair(true, JpegQuality.Raw)
        5 -> Pair(true, JpegQuality.Fine)
        6 -> Pair(true, JpegQuality.Fine)
        else -> Pair(null, JpegQuality.Unknown)
    }

    /**
     * Codes 2 to 7 are standard PTP white-balance values, while 0x8010 and 0x8011 lie in the
     * vendor-defined range.
     */
    @Suppress("DEPRECATION")
    private fun mapWhiteBalance(ptpValue: Int): WhiteBalance = when (ptpValue) {
        0x0002 -> WhiteBalance.Auto
        0x0004 -> WhiteBalance.Daylight
        0x0005 -> WhiteBalance.Fluorescent
        0x0006 -> WhiteBalance.Tungsten
        0x0007 -> WhiteBalance.Flash
        0x8010 -> WhiteBalance.Cloudy
        0x8011 -> WhiteBalance.Shade
        else -> WhiteBalance.Unknown
    }

    /**
     * Used only when the value mapper has no label; it shares its code table with mapWhiteBalance,
     * so the two must change together.
     */
    private fun mapWhiteBalanceDisplay(ptpValue: Int): String = when (ptpValue) {
        0x0002 -> "Auto"
        0x0004 -> "Daylight"
        0x0005 -> "Fluorescent"
        0x0006 -> "Tungsten"
        0x0007 -> "Flash"
        0x8010 -> "Cloudy"
        0x8011 -> "Shade"
        else -> "Unknown"
    }

    /**
     * Formats a raw shutter speed value as a display string.
     *
     * @param value Raw shutter speed value
     * @return Formatted shutter speed string (e.g., "1/500", "2s")
     */
    private fun formatShutterSpeed(value: Int): String {
        // Zero is handled first because the fraction branches divide by the value. Values of 10
        // 000 and above are whole seconds with the remainder dropped, so 25 000 gives "2s".
        return when {
            value == 0 -> "Unknown"
            value >= 10_000 -> "${value / 10_000}s"
            // Below 10 000, the value is shown as a fraction of 10 000. For example, 2 000 gives
            // "1/5" and 500 gives "1/20".
            value >= 1_000 -> "1/${10_000 / value}"
            else -> "1/${10_000 / value}"
        }
    }
}
