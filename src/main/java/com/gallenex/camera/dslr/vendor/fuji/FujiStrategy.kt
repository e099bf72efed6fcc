/*
 * Drives a camera over USB PTP: connect opens the USB device, builds a PTP connection and session
 * on the chosen interface and turns the device info into a CameraInfo, while every read, capture
 * and delete call first checks that session and returns NotConnected without it. Capture records
 * the existing object handles, runs a focus-then-shoot release-mode sequence with autofocus
 * polling (or a single InitiateCapture when the mode can't be written), waits for new handles to
 * appear and downloads them. Property values pass through readProperty, and local tables turn raw
 * codes into labels when the value mapper has none. Failures come back as Result values, and
 * disconnect clears the shared connection fields so isConnected turns false. Every capture step
 * blocks the calling thread with Thread.sleep.
 */
package com.gallenex.camera.dslr.vendor.fuji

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
 * Fujifilm USB PTP strategy.
 *
 * Communication:
 * - Talks directly to the camera's PTP interface (raw standard PTP opcodes)
 * - Handles AF polling for reliable capture
 * - Uses Fuji-specific property codes (not standard PTP)
 */
class FujiStrategy(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    context: Context
) : VendorStrategy {

    companion object {
        private const val TAG = "FujiStrategy"

        // USB interface classes
        private const val USB_CLASS_PTP = 6

        // GetObjectHandles arguments: all storages, all formats
        private const val STORAGE_ALL = 0xFFFFFFFF.toInt()
        /**
         * 0xFFFFFFFF is too large for an Int literal, so it is written as a Long and narrowed,
         * giving -1 with all 32 bits set.
         */
        private const val FORMAT_ALL = 0
    }

    override val vendorId: Int = FujiConstants.VENDOR_ID
    override val vendorName: String = "Fujifilm"

    /**
     * These four fields are set by connect and reset to null by disconnect; a null ptpSession is
     * the first thing each public operation checks.
     */
    private var connection: UsbDeviceConnection? = null
    private var ptpConnection: PtpConnection_Usb? = null
    private var ptpSession: PtpSession? = null
    private var deviceInfo: DeviceInfoPacket? = null

    /**
     * The value mapper below is built from this shared repository; when it has no label for a raw
     * code, the local formatting helpers at the end of the class supply one.
     */
    private val compatRepository = CameraCompatRepository.getInstance(context)
    private val propertyResolver =
        PropertyResolver.forFuji(compatRepository)
    private val valueMapper =
        ValueMapper.forFuji(compatRepository)
    /**
     * Replaced on each connect call with the set passed in.
     */
    private var quirks: Set<Quirk> = emptySet()

    /**
     * Fails early if there is no usable interface or the device can't be opened; any failure after
     * the USB connection is stored goes through disconnect, so connect leaves nothing open when it
     * fails.
     */
    override fun connect(quirks: Set<Quirk>): Result<CameraInfo> {
        this.quirks = quirks
        Log.d(TAG, "Connecting to Fuji camera: ${device.deviceName}, quirks=$quirks")

        return try {
            // Find PTP interface
            val ptpInterface = findPtpInterface()
            if (ptpInterface == null) {
                return Result.failure(DslrError.SessionFailed("No PTP interface found"))
            }

            // Open connection
            val usbConnection = usbManager.openDevice(device)
            // The connection field isn't assigned yet, so there is nothing to close on this
            // return.
            if (usbConnection == null) {
                return Result.failure(DslrError.SessionFailed("Failed to open USB connection"))
            }
            connection = usbConnection

            // Set up PTP connection and session
            val usbEndpoints: PtpUsbEndpoints = AndroidUsbEndpoints(connection!!, ptpInterface)
            // The port, connection and session are layered in this order; the session issues all
            // later PTP requests through this connection.
            ptpConnection = PtpConnection_Usb(PtpUsbPort(usbEndpoints))
            ptpSession = PtpSession(ptpConnection)

            // Initialize PTP
            Log.d(TAG, "Initializing PTP connection...")
            // Must run before any session request; an exception here falls into the catch below,
            // which disconnects.
            ptpConnection!!.connectAndInit(null, device.deviceName, null)

            // Get device info
            Log.d(TAG, "Getting device info...")
            val devInfo = ptpSession!!.getDeviceInfo(false)
            // A null device info means the camera answered nothing usable, so the partly opened
            // connection is torn down before returning.
            if (devInfo == null) {
                disconnect()
                return Result.failure(DslrError.SessionFailed("Failed to get device info"))
            }
            deviceInfo = DeviceInfoPacket(devInfo)

            // Vendor and product ids come from the USB descriptor, while the name, model, serial
            // and firmware strings come from the PTP device info.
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
            // Releases whatever was opened before the exception; disconnect catches its own close
            // errors, so it can't replace this failure.
            disconnect()
            Result.failure(DslrError.SessionFailed("Connection failed: ${e.message}", e))
        }
    }

    /**
     * Each close has its own try so that a failing session close still lets the USB connection
     * close, and the fields are cleared whatever happens, so a second call, or one made before
     * connect, only logs.
     */
    override fun disconnect() {
        Log.d(TAG, "Disconnecting...")
        try {
            ptpSession?.closeAndDisconnect()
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
     * Both the USB handle and the PTP connection must be present; a null ptpConnection makes the
     * comparison false.
     */
    override fun isConnected(): Boolean = connection != null && ptpConnection?.isConnected() == true

    /**
     * Reads only the quality property. Code 3 gives isRaw true with quality Raw, so jpegEnabled is
     * false and jpegDisplay is "Off"; code 4 gives isRaw true with Fine, so JPEG stays on; a
     * failed read gives isRaw null, rawDisplay "Off" and JPEG on.
     */
    override fun readEssentialParameters(): Result<CameraParameters> {
        val session = ptpSession ?: return Result.failure(DslrError.NotConnected())
        if (!isConnected()) return Result.failure(DslrError.NotConnected())

        // readProperty catches its own errors and returns null, so one unreadable property
        // degrades to Unknown instead of failing the whole call; this catch covers everything
        // else.
        return try {
            // Fuji image quality property (0xD018)
            val qualityCode = readProperty(session, FujiConstants.Property.QUALITY)
            val (isRaw, quality) = if (qualityCode != null) {
                Log.d(TAG, "QUALITY raw value: 0x${qualityCode.toString(16)}")
                mapFujiQuality(qualityCode)
            } else {
                Log.w(TAG, "Failed to read QUALITY")
                Pair(null, JpegQuality.Unknown)
            }

            val params = CameraParameters(
                rawEnabled = isRaw,
                rawDisplay = if (isRaw == true) "RAW" else "Off",
                jpegEnabled = isRaw != true || quality != JpegQuality.Raw, // RAW + Fine also saves a JPEG
                jpegDisplay = if (isRaw != true || quality != JpegQuality.Raw) "JPEG" else "Off",
                jpegQuality = quality,
            )

            Log.d(TAG, "Essential parameters: rawEnabled=$isRaw")
            Result.success(params)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to read essential parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read essential parameters: ${e.message}", e))
        }
    }

    override fun readParameters(): Result<CameraParameters> {
        val session = ptpSession ?: return Result.failure(DslrError.NotConnected())
        if (!isConnected()) return Result.failure(DslrError.NotConnected())

        return try {
            // Read exposure_index (ISO)
            val isoValue = readProperty(session, FujiConstants.Property.ISO_SPEED)
            // The mapper label wins; otherwise a raw 200 becomes "ISO 200", and a failed read
            // becomes "Unknown".
            val isoLabel = isoValue?.let { valueMapper.getIsoLabel(it) ?: "ISO $it" } ?: "Unknown"

            // Read shutter speed
            val shutterValue = readProperty(session, FujiConstants.Property.EXPOSURE_TIME)
            val shutterLabel = shutterValue?.let { valueMapper.getShutterSpeedLabel(it) ?: formatShutterSpeed(it) } ?: "Unknown"
            // Multiplying by 100 gives microseconds, matching formatShutterSpeed, which reads
            // 10000 as one second; for example, 80 becomes 8000 µs.
            val shutterUs = shutterValue?.toLong()?.times(100)

            // Read aperture
            val apertureValue = readProperty(session, FujiConstants.Property.F_NUMBER)
            // The fallback keeps the decimals: 560 shows as "f/5.6".
            val apertureLabel = apertureValue?.let { valueMapper.getApertureLabel(it) ?: "f/${it / 100f}" } ?: "Unknown"
            // Integer division drops the fraction, so 560 is stored as 5 while the label still
            // says f/5.6.
            val apertureFNum = apertureValue?.let { it / 100 }

            // Read white balance
            val wbValue = readProperty(session, FujiConstants.Property.WHITE_BALANCE)
            // The local table covers codes 1 to 7; any other code without a mapper label shows
            // "Unknown".
            val wbLabel = wbValue?.let { valueMapper.getWhiteBalanceLabel(it) ?: mapWhiteBalanceDisplay(it) } ?: "Unknown"

            // Read battery level (0x5001)
            val batteryLevel = readProperty(session, FujiConstants.Property.BATTERY_LEVEL)
            // A raw 75 becomes "75%".
            val batteryLabel = batteryLevel?.let { "${it}%" } ?: "Unknown"

            // Fuji image quality property (0xD018)
            val qualityCode = readProperty(session, FujiConstants.Property.QUALITY)
            val (isRaw, quality) = if (qualityCode != null) {
                mapFujiQuality(qualityCode)
            } else {
                Pair(null, JpegQuality.Unknown)
            }

            // The whiteBalance enum always comes from mapWhiteBalance, even when the display text
            // came from the mapper, so the two can differ for codes the mapper knows and the local
            // table doesn't.
            val params = CameraParameters(
                iso = isoValue,
                isoDisplay = isoLabel,
                shutterUs = shutterUs,
                shutterDisplay = shutterLabel,
                aperture = apertureFNum,
                apertureDisplay = apertureLabel,
                rawEnabled = isRaw,
                rawDisplay = if (isRaw == true) "RAW" else "Off",
                jpegEnabled = isRaw != true || quality != JpegQuality.Raw,
                jpegDisplay = if (isRaw != true || quality != JpegQuality.Raw) "JPEG" else "Off",
                jpegQuality = quality,
                whiteBalance = wbValue?.let { mapWhiteBalance(it) } ?: WhiteBalance.Unknown,
                whiteBalanceDisplay = wbLabel,
                batteryPercent = batteryLevel,
                batteryDisplay = batteryLabel
            )

            Result.success(params)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to read parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read parameters: ${e.message}", e))
        }
    }

    /**
     * Phases reported through onPhaseChange are "processing" and then "transferring". The result
     * prefers a .jpg as the primary file and a .raf as the raw file, and lists every new handle.
     */
    override fun captureAndDownload(
        outputDir: File,
        downloadRaw: Boolean,
        onPhaseChange: ((String) -> Unit)?
    ): Result<CaptureOutput> {
        val session = ptpSession ?: return Result.failure(DslrError.NotConnected())
        if (!isConnected()) return Result.failure(DslrError.NotConnected())

        return try {
            Log.d(TAG, "Starting Fuji capture sequence...")

            // Get current handles before capture. Without them, every object on the card would
            // look new, so the capture fails instead.
            val objectsBeforeCapture = getObjectHandles(session)
                ?: return Result.failure(DslrError.CaptureFailed("Failed to list objects before capture"))
            Log.d(TAG, "Handles before capture: ${objectsBeforeCapture.size}")

            // 1. Set focus mode property (0xd208) to 0x0200
            // 2. Set shoot mode property (0xd208) to 0x0304
            // 3. Send PTP InitiateCapture (0x100E) for each phase
            //
            // If property 0xD208 can't be written, the Fuji-specific AF sequence
            // is skipped and a generic capture is used.

            var skipFujiCapture = false
            // A failed write of the release-mode property switches the rest of the sequence to a
            // single plain capture.
            Log.d(TAG, "Phase 1: Focus")
            try {
                session.setDevicePropValueShort(
                    FujiConstants.Property.RELEASE_MODE.toShort(),
                    FujiConstants.ReleaseMode.FOCUS.toShort()
                )
            } catch (e: Exception) {
                Log.w(TAG, "Could not set focus mode - trying simple capture", e)
                skipFujiCapture = true // Property 0xD208 not writable, try simple capture
            }

            // Trigger Capture (Phase 1: Focus)
            try {
                // Both parameters are zero, which PTP reads as the default storage and format. In
                // the two-phase path this request is the focus trigger, and a failure at this
                // point stops the capture at once.
                session.simpleRequest(FujiConstants.PtpOc.INITIATE_CAPTURE.toShort(), intArrayOf(0, 0))
                Log.d(TAG, "InitiateCapture sent${if (skipFujiCapture) " (simple)" else " (focus)"}")
            } catch (e: Exception) {
                Log.e(TAG, "InitiateCapture failed - camera may not support remote capture", e)
                return Result.failure(DslrError.CaptureFailed(
                    "Remote capture not supported. This camera may only support preview mode.", e
                ))
            }

            // Two-phase path: wait for autofocus, then switch the release mode to shoot and
            // trigger again.
            if (!skipFujiCapture) {
                // AF polling using raw property codes
                val afSuccess = pollAfStatus(session)

                // Only an explicit AF failure status stops the capture; a timeout or an unknown
                // status carries on.
                if (!afSuccess) {
                    return Result.failure(DslrError.CaptureFailed("Autofocus failed - check focus settings"))
                }

                // Phase 2 (Shutter press trigger) - setting the mode is best-effort.
                Log.d(TAG, "Phase 2: Shoot")
                try {
                    session.setDevicePropValueShort(
                        FujiConstants.Property.RELEASE_MODE.toShort(),
                        FujiConstants.ReleaseMode.SHOOT.toShort()
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "Could not set shoot mode", e)
                }
                // Unlike the first trigger, this request has no local catch, so its exception
                // reaches the generic handler below and becomes CaptureFailed.
                session.simpleRequest(FujiConstants.PtpOc.INITIATE_CAPTURE.toShort(), intArrayOf(0, 0))
                Log.d(TAG, "InitiateCapture sent (shoot)")
            } else {
                // Simple capture mode - InitiateCapture was already sent above
                Log.d(TAG, "Simple capture mode - waiting for camera...")
                // There is no focus status to wait on in this path, so a fixed two-second pause
                // stands in before polling for the saved file.
                Thread.sleep(2000L)
            }

            // Poll for new objects, then download them
            onPhaseChange?.invoke("processing")
            Log.d(TAG, "Phase: processing (waiting for camera to save)")
            // Compares against the handles taken before the trigger, so files already on the card
            // are ignored.
            val newObjects = pollForNewObjects(session, objectsBeforeCapture)

            if (newObjects.isEmpty()) {
                return Result.failure(DslrError.CaptureFailed("No photo captured"))
            }

            Log.d(TAG, "Found ${newObjects.size} new object(s)")
            onPhaseChange?.invoke("transferring")
            Log.d(TAG, "Phase: transferring")

            // Download the objects
            val downloadedFiles = downloadObjects(session, newObjects, outputDir, downloadRaw)

            // This can be empty even when new handles exist, for example when the only new object
            // is a RAW file and downloadRaw is false, or every download attempt failed.
            if (downloadedFiles.isEmpty()) {
                return Result.failure(DslrError.DownloadFailed("Failed to download photo"))
            }

            // Categorize files: JPEG as primary, RAF as rawFile
            val jpegFile = downloadedFiles.find { it.name.lowercase().endsWith(".jpg") }
            // Matching is by file extension, case-insensitive.
            val rafFile = downloadedFiles.find { it.name.lowercase().endsWith(".raf") }

            // Without a JPEG the RAF becomes the primary file if there is one, otherwise the first
            // download; since the RAF is then the primary, rawFile ends up null. For example, only
            // a.raf gives jpegFile a.raf with no rawFile.
            if (jpegFile == null) {
                val primary = rafFile ?: downloadedFiles.first()
                return Result.success(CaptureOutput(
                    jpegFile = primary,
                    rawFile = if (primary == rafFile) null else rafFile,
                    objectHandle = newObjects.first(),
                    handles = newObjects
                ))
            }

            // objectHandle is the first element of the new-handle list, whose order comes from the
            // set difference rather than from file type.
            Result.success(CaptureOutput(
                jpegFile = jpegFile,
                rawFile = rafFile,
                objectHandle = newObjects.first(),
                handles = newObjects
            ))

        } catch (e: DslrError) {
            // DslrError is caught before the general Exception clause so it reaches the caller
            // unchanged instead of being wrapped in CaptureFailed.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Capture and download failed", e)
            Result.failure(DslrError.CaptureFailed("Capture failed: ${e.message}", e))
        }
    }

    /**
     * The second parameter of DeleteObject is the format code, passed as zero.
     */
    override fun deleteObject(handle: Int): Result<Unit> {
        val session = ptpSession ?: return Result.failure(DslrError.NotConnected())
        if (!isConnected()) return Result.failure(DslrError.NotConnected())

        return try {
            Log.d(TAG, "Deleting object handle: 0x${handle.toString(16)}")
            // PTP DeleteObject (0x100B)
            session.simpleRequest(FujiConstants.PtpOc.DELETE_OBJECT.toShort(), intArrayOf(handle, 0))
            Log.d(TAG, "Object deleted")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete object", e)
            Result.failure(DslrError.DeleteFailed("Failed to delete: ${e.message}", e))
        }
    }

    /**
     * Stops at the first failure and returns it; handles deleted before that stay deleted, and an
     * empty list succeeds.
     */
    override fun deleteObjects(handles: List<Int>): Result<Unit> {
        for (handle in handles) {
            val result = deleteObject(handle)
            if (result.isFailure) return result
        }
        return Result.success(Unit)
    }

    // Private helpers

    private fun findPtpInterface(): UsbInterface? {
        // First try to find class 6 interface
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Class 6 is the USB still-image class that PTP cameras report.
            if (iface.interfaceClass == USB_CLASS_PTP) {
                return iface
            }
        }
        // Fallback: find interface with bulk endpoints
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // The fallback takes the first interface with at least two endpoints, without checking
            // their direction or type.
            if (iface.endpointCount >= 2) {
                return iface
            }
        }
        // Connect turns a null here into "No PTP interface found".
        return null
    }

    /**
     * Returns null on failure so callers can tell an error from an empty card: capture refuses to
     * start on null, while polling treats null as an empty listing.
     */
    private fun getObjectHandles(session: PtpSession): Set<Int>? {
        return try {
            session.getObjectHandles(STORAGE_ALL, FORMAT_ALL).toSet()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get object handles", e)
            null
        }
    }

    /**
     * Returns false only for an explicit failure status; success, an unknown status, a read error
     * after enough attempts or a timeout all return true. Fifty polls at 200 ms give about ten
     * seconds plus the time each read takes.
     */
    private fun pollAfStatus(session: PtpSession): Boolean {
        // Poll for up to 10 seconds
        for (i in 0 until 50) {
            Thread.sleep(200)
            try {
                // AF status property (0xD209)
                val status = readProperty(session, FujiConstants.Property.AF_STATUS)
                Log.d(TAG, "AF Status: 0x${status?.toString(16) ?: "null"}")

                // 0xD209 values:
                // 0x01 = AF in progress?
                // 0x02 = AF success
                // 0x03 = AF failed/out of focus
                if (status == FujiConstants.AfStatus.SUCCESS) {
                    Log.d(TAG, "AF success")
                    return true
                } else if (status == FujiConstants.AfStatus.FAILED) {
                    Log.w(TAG, "AF failed (out of focus)")
                    return false
                } else if (status != FujiConstants.AfStatus.IN_PROGRESS) {
                    // A null status, which is what readProperty returns when a read fails, also
                    // lands here and counts as success.
                    Log.d(TAG, "AF status unknown ($status), proceeding")
                    return true
                }
                // Still working
            } catch (e: Exception) {
                Log.d(TAG, "Could not read AF status (attempt $i): ${e.message}")
                // If we can't read the AF status but InitiateCapture worked, assume success
                // after a few seconds
                if (i > 10) { // After ~2 seconds
                    // Attempts are numbered from zero, so this first returns on the twelfth poll,
                    // about 2.4 seconds in.
                    return true
                }
            }
        }
        Log.w(TAG, "AF timeout")
        return true // Proceed anyway
    }

    /**
     * Returns once three polls in a row show new handles, using the set from the third poll. For
     * example, new handles seen at attempts 4, 5 and 6 return at attempt 6, after about 1.4
     * seconds. After 150 polls (about 30 seconds) it returns whatever differs from the first
     * listing, which may be empty.
     */
    private fun pollForNewObjects(
        session: PtpSession,
        beforeHandles: Set<Int>
    ): List<Int> {
        // Poll for up to 30 seconds
        // Wait for 3 consecutive readings that show new objects
        Log.d(TAG, "Polling for new objects...")

        var stablePolls = 0

        for (attempt in 0 until 150) { // 30 seconds max
            Thread.sleep(200)

            val currentHandles = getObjectHandles(session).orEmpty()
            val newHandles = currentHandles - beforeHandles

            if (newHandles.isNotEmpty()) {
                Log.d(TAG, "Found ${newHandles.size} new objects at attempt $attempt")
                stablePolls++

                if (stablePolls >= 3) {
                    // 3 consecutive readings - download
                    return newHandles.toList()
                }
            } else {
                // Any poll with no new handles restarts the count. A failed listing counts as an
                // empty one, so it also resets the count.
                stablePolls = 0
            }

            // Logs at attempts 0, 25, 50 and so on, so the log isn't flooded every 200 ms.
            if (attempt % 25 == 0) {
                Log.d(TAG, "Still waiting for new objects (attempt $attempt)")
            }
        }

        // Timeout - try to get objects anyway
        val finalHandles = getObjectHandles(session).orEmpty()
        return (finalHandles - beforeHandles).toList()
    }

    /**
     * Each handle is handled on its own: errors are logged and skipped, so the list holds only the
     * files that downloaded completely, in handle order.
     */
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
                // Objects whose info can't be read are skipped without a log entry.
                val objectInfo = session.getObjectInfo(handle) ?: continue
                val info = ObjectInfoPacket(objectInfo)

                // Check format - skip RAW if not requested
                if (!downloadRaw && (info.formatCode.toInt() and 0xFFFF) == FujiConstants.FormatCode.RAF) {
                    Log.d(TAG, "Skipping RAW file: ${info.fileName}")
                    continue
                }

                val file = File(outputDir, info.fileName)
                // A camera-supplied name such as "../x" would resolve outside outputDir, so such
                // objects are skipped rather than written.
                if (!isInsideDir(outputDir, file)) {
                    Log.w(TAG, "Skipping object with invalid file name: ${info.fileName}")
                    continue
                }
                var downloaded = false
                var lastError: Exception? = null

                // Up to three attempts, waiting 500 ms after the first failure and 1000 ms after
                // the second.
                for (attempt in 1..3) {
                    try {
                        val callback = FileDataCallback(file)
                        // The callback is closed before rethrowing so the output file is released
                        // before the next attempt opens it again.
                        try {
                            session.getObject(handle, callback)
                        } catch (e: Throwable) {
                            callback.close()
                            throw e
                        }
                        callback.close()
                        files.add(file)
                        downloaded = true
                        Log.i(TAG, "Downloaded: ${info.fileName}${if (attempt > 1) " (attempt $attempt)" else ""}")
                        break
                    } catch (e: Exception) {
                        lastError = e
                        Log.w(TAG, "Download attempt $attempt failed: ${e.message}")
                        if (attempt < 3) {
                            Thread.sleep(500L * attempt)
                        }
                    }
                }
                // After three failures the object is left out of the result and the loop moves on
                // to the next handle.
                if (!downloaded && lastError != null) {
                    Log.e(TAG, "Failed to download ${info.fileName} after 3 attempts", lastError)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to process handle 0x${handle.toString(16)}", e)
            }
        }

        return files
    }

    /**
     * Canonical paths resolve ".." and symbolic links first. The trailing separator stops a
     * sibling from matching by prefix: with dir /out, the file /out2/x fails because "/out2/x"
     * doesn't start with "/out/".
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val basePath = File(dir, ".").canonicalPath.let {
            if (it.endsWith(File.separator)) it else it + File.separator
        }
        return file.canonicalPath.startsWith(basePath)
    }

    /**
     * A value of four or more bytes is read as a little-endian Int; a two- or three-byte value is
     * read as an unsigned 16-bit number, so the bytes FF FF give 65535 rather than -1. Shorter
     * values, null replies and exceptions all give null.
     */
    private fun readProperty(session: PtpSession, propCode: Int): Int? {
        return try {
            val propValue = session.getDevicePropValue(propCode.toShort())
            if (propValue != null && propValue.bufferSize >= 4) {
                propValue.getIntL(0)
            } else if (propValue != null && propValue.bufferSize >= 2) {
                propValue.getShortL(0).toInt() and 0xFFFF
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read property 0x${propCode.toString(16)}", e)
            null
        }
    }

    /**
     * The first element is the RAW flag, which is null for unknown codes; callers pass that null
     * on as rawEnabled.
     */
    private fun mapFujiQuality(value: Int): Pair<Boolean?, JpegQuality> {
        return when (value) {
            // Codes 0 and 1 both map to Fine. Code 4 reports RAW with a Fine JPEG quality, so the
            // callers above mark JPEG as disabled only for RAW alone (quality Raw).
            0, 1 -> Pair(false, JpegQuality.Fine)
            2 -> Pair(false, JpegQuality.Large)
            // Code 3 is the only one that yields JpegQuality.Raw, the value both readers use to
            // switch JPEG off.
            3 -> Pair(true, JpegQuality.Raw)
            4 -> Pair(true, JpegQuality.Fine) // RAW + Fine
            else -> Pair(null, JpegQuality.Unknown)
        }
    }

    /**
     * Uses the same code order as mapWhiteBalanceDisplay; zero and every code above 7 give
     * Unknown.
     */
    private fun mapWhiteBalance(value: Int): WhiteBalance {
        return when (value) {
            1 -> WhiteBalance.Auto
            2 -> WhiteBalance.Daylight
            3 -> WhiteBalance.Tungsten
            4 -> WhiteBalance.Fluorescent
            5 -> WhiteBalance.Flash
            6 -> WhiteBalance.Cloudy
            7 -> WhiteBalance.Shade
            else -> WhiteBalance.Unknown
        }
    }

    private fun formatShutterSpeed(value: Int): String {
        // A value of 0 returns early, which also keeps the 10000 / value branches from dividing by
        // zero. For example, 20000 gives "2s", 2500 gives "1/4" and 80 gives "1/125".
        if (value == 0) return "Unknown"
        // Integer division truncates: 15000 gives "1s" and 3 gives "1/3333".
        return if (value >= 10000) {
            "${value / 10000}s"
        } else if (value >= 1000) {
            "1/${10000 / value}"
        } else {
            "1/${10000 / value}"
        }
    }

    /**
     * Used only when the value mapper has no label; it must stay in step with mapWhiteBalance so
     * the enum and the text agree for codes 1 to 7.
     */
    private fun mapWhiteBalanceDisplay(value: Int): String {
        return when (value) {
            1 -> "Auto"
            2 -> "Daylight"
            3 -> "Tungsten"
            4 -> "Fluorescent"
            5 -> "Flash"
            6 -> "Cloudy"
            7 -> "Shade"
            else -> "Unknown"
        }
    }

}
