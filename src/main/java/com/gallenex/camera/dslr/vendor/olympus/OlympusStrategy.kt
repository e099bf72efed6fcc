/*
 * Drives an Olympus or OM System camera over USB using PTP, behind the VendorStrategy contract.
 * connect opens the device and builds the endpoint, port, connection and session chain, then reads
 * device info. Every other public call checks that session and the live connection before it sends
 * requests. Parameter reads fetch raw property values and turn them into labels, first through the
 * compatibility ValueMapper and then through local fallback tables. Capture records the object
 * handles already on the camera, triggers a shot, polls until new handles settle, then downloads
 * them. disconnect tears down the chain and clears the shared fields, so connect must run again
 * before further use.
 */
package com.gallenex.camera.dslr.vendor.olympus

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
 * Olympus/OM System camera strategy.
 *
 * Capture flow:
 * 1. Send InitiateCapture command
 * 2. Poll for new objects
 * 3. Download objects via PTP
 */
class OlympusStrategy(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    context: Context
) : VendorStrategy {

    companion object {
        private const val TAG = "OlympusStrategy"

        /**
         * Standard USB interface class code for still-imaging devices, which is where the PTP
         * interface is looked for first.
         */
        private const val USB_CLASS_PTP = 6

        // Store IDs for queries
        private const val STORAGE_ALL = -1
        /**
         * Passed as storage and format to getObjectHandles; in PTP a storage ID of -1 (0xFFFFFFFF)
         * asks for every storage and a format of 0 for every format.
         */
        private const val FORMAT_ALL = 0
    }

    /**
     * Transport chain built in connect and cleared in disconnect; all four are null whenever no
     * connection is open, and isConnected checks connection and ptpConnection.
     */
    private var connection: UsbDeviceConnection? = null
    private var ptpConnection: PtpConnection_Usb? = null
    private var ptpSession: PtpSession? = null
    private var deviceInfo: DeviceInfoPacket? = null

    override val vendorId: Int = device.vendorId
    /**
     * Any vendor ID other than the OM System one is labelled Olympus, so the name only tells the
     * two brands apart.
     */
    override val vendorName: String = when (device.vendorId) {
        OlympusConstants.OM_SYSTEM_VENDOR_ID -> "OM System"
        else -> "Olympus"
    }

    // Compatibility repositories
    private val compatRepository = CameraCompatRepository.getInstance(context)
    /**
     * Resolves property codes by name. Only readEssentialParameters consults it, with
     * OlympusConstants codes as fallback; readParameters uses the constants directly.
     */
    private val propertyResolver = PropertyResolver.forOlympus(compatRepository)
    /**
     * Gives labels for raw values. Each lookup may return null, in which case callers fall back to
     * local tables or plain formatting.
     */
    private val valueMapper = ValueMapper.forOlympus(compatRepository)

    // Quirks for this camera (set during connect)
    private var quirks: Set<Quirk> = emptySet()

    /**
     * Quirks are stored first so that disconnect, including the one run after a failed connect,
     * sees them. The steps must run in this order: find the interface before opening the device,
     * wrap the connection in a session, and let connectAndInit succeed before getDeviceInfo.
     * Failures up to openDevice return without cleanup because nothing is open yet.
     */
    override fun connect(quirks: Set<Quirk>): Result<CameraInfo> {
        this.quirks = quirks
        Log.d(TAG, "Connecting to $vendorName camera: ${device.deviceName}, quirks=$quirks")

        return try {
            // Find PTP interface
            val ptpInterface = findPtpInterface()
                ?: return Result.failure(DslrError.SessionFailed("No PTP interface found"))

            // Open USB connection
            connection = usbManager.openDevice(device)
                ?: return Result.failure(DslrError.SessionFailed("Failed to open USB connection"))

            // Create PTP USB endpoints and connection
            val endpoints = AndroidUsbEndpoints(connection!!, ptpInterface)
            // AndroidUsbEndpoints wraps the open connection and the chosen interface; the port and
            // PtpConnection_Usb layer PTP transport on top of it.
            val port = PtpUsbPort(endpoints)
            ptpConnection = PtpConnection_Usb(port)

            // Create PTP session
            ptpSession = PtpSession(ptpConnection!!)

            // Connect and open session
            Log.d(TAG, "Initializing PTP connection...")
            ptpConnection!!.connectAndInit(null, device.deviceName, null)

            // Get device info
            Log.d(TAG, "Getting device info...")
            // A null reply means no usable device info. disconnect runs before returning so the
            // opened USB connection and session are released.
            val rawInfo = ptpSession!!.getDeviceInfo(false)
                ?: run {
                    disconnect()
                    return Result.failure(DslrError.SessionFailed("Failed to get device info"))
                }

            // Parsed once and kept until disconnect; CameraInfo below copies manufacturer, model,
            // serial and firmware version from it.
            deviceInfo = DeviceInfoPacket(rawInfo)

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
            // Any exception from the steps above, including one from connectAndInit, tears down
            // what was built and is wrapped as SessionFailed with the cause attached.
            Log.e(TAG, "Connection failed", e)
            disconnect()
            Result.failure(DslrError.SessionFailed("Connection failed: ${e.message}", e))
        }
    }

    /**
     * Each stage is closed in its own try, so an exception from the PTP layer does not stop the
     * USB connection from closing. The ?. calls let it run after a connect that stopped partway or
     * after an earlier disconnect. quirks is kept and stays in effect until the next connect
     * replaces it.
     */
    override fun disconnect() {
        Log.d(TAG, "Disconnecting...")

        try {
            // With DONT_CLOSE_SESSION only the transport is dropped and no CloseSession request is
            // sent; otherwise closeAndDisconnect closes the session and the transport together.
            if (quirks.contains(Quirk.DONT_CLOSE_SESSION)) {
                // Quirk: skip CloseSession and only disconnect the transport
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

        // Clearing the fields makes isConnected return false, so every request method fails with
        // NotConnected until connect runs again.
        ptpSession = null
        ptpConnection = null
        connection = null
        deviceInfo = null

        Log.d(TAG, "Disconnected")
    }

    override fun isConnected(): Boolean {
        // The USB handle and the PTP connection's own flag must both agree; a transport that
        // dropped by itself reports false even while connection is still set.
        return connection != null && ptpConnection?.isConnected == true
    }

    /**
     * Reads only two properties, so it is lighter than readParameters. A property that cannot be
     * read yields null and an Unknown display rather than a failure. Only exceptions outside
     * readProperty produce ParameterReadFailed.
     */
    override fun readEssentialParameters(): Result<CameraParameters> {
        val session = ptpSession
        if (session == null || !isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        return try {
            // Query only battery level and image format
            val batteryLevelProp = propertyResolver.get("BatteryLevel")
                ?: OlympusConstants.Property.BATTERY_LEVEL
            val imageFormatProp = propertyResolver.get("ImageFormat")
                ?: OlympusConstants.Property.IMAGE_FORMAT

            val batteryRaw = readProperty(session, batteryLevelProp)
            val jpegQualityRaw = readProperty(session, imageFormatProp)

            // Map battery level to percent
            val batteryPercent = batteryRaw?.let { raw ->
                valueMapper.getBatteryPercent(raw) ?: raw
            }

            // Map image format to RAW state and JPEG quality
            val (rawEnabled, jpegQuality) = if (jpegQualityRaw != null) {
                // For values outside 0 to 6 this gives the same (null, Unknown) pair as the else
                // branch, so an unrecognised format looks like an unreadable one.
                mapOlympusQuality(jpegQualityRaw)
            } else {
                Pair(null, JpegQuality.Unknown)
            }

            // RAW state comes only from the image format; when it can't be read, rawEnabled is
            // null and JPEG is reported as enabled. RAW + JPEG (quality Fine) keeps JPEG enabled.
            // Build display values
            val rawEnabledDisplay = if (rawEnabled == true) "RAW" else "Off"
            // Worked cases: image format 4 maps to (true, Raw), so jpegEnabled is false and the
            // format shows ORF. Format 5 maps to (true, Fine), which keeps JPEG and shows
            // ORF+JPEG. Format 1, or an unreadable value, shows JPEG.
            val jpegEnabled = rawEnabled != true || jpegQuality != JpegQuality.Raw
            val jpegEnabledDisplay = if (jpegEnabled) "JPEG" else "Off"
            val fileFormatDisplay = if (rawEnabled != true) "JPEG" else if (jpegEnabled) "ORF+JPEG" else "ORF"

            // Uses the mapped percent when the mapper knows the raw value, otherwise the raw
            // number itself, with a percent sign appended either way.
            val batteryLevelDisplay = batteryPercent?.let { "$it%" } ?: "Unknown"

            val params = CameraParameters(
                rawEnabled = rawEnabled,
                rawDisplay = rawEnabledDisplay,
                jpegEnabled = jpegEnabled,
                jpegDisplay = jpegEnabledDisplay,
                jpegQuality = jpegQuality,
                jpegQualityDisplay = fileFormatDisplay,
                batteryPercent = batteryPercent,
                batteryDisplay = batteryLevelDisplay
            )

            Log.d(TAG, "Essential parameters: rawEnabled=$rawEnabled, battery=$batteryPercent%")
            Result.success(params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read essential parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read essential parameters: ${e.message}", e))
        }
    }

    /**
     * Reads six properties with the fixed OlympusConstants codes, not the property resolver. Each
     * failed read yields null and an Unknown field, so the call succeeds even if the camera
     * answers none of them. Battery is reported raw here, without the percent mapping that
     * readEssentialParameters applies.
     */
    override fun readParameters(): Result<CameraParameters> {
        val session = ptpSession
        if (session == null || !isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        return try {
            // Read supported Olympus properties
            val isoValue = readProperty(session, OlympusConstants.Property.ISO)
            val shutterSpeedValue = readProperty(session, OlympusConstants.Property.SHUTTER_SPEED)
            val apertureValue = readProperty(session, OlympusConstants.Property.APERTURE)
            val whiteBalanceValue = readProperty(session, OlympusConstants.Property.WHITE_BALANCE)
            val batteryValue = readProperty(session, OlympusConstants.Property.BATTERY_LEVEL)
            val jpegQualityValue = readProperty(session, OlympusConstants.Property.IMAGE_FORMAT)

            // Map image format to RAW state and JPEG quality
            val (rawEnabled, jpegQuality) = if (jpegQualityValue != null) {
                mapOlympusQuality(jpegQualityValue)
            } else {
                Pair(null, JpegQuality.Unknown)
            }

            // Map ISO
            val iso = isoValue?.let { raw ->
                valueMapper.getIsoLabel(raw) ?: "ISO $raw"
            } ?: "Unknown"

            // Map ShutterSpeed
            val shutterSpeed = shutterSpeedValue?.let { raw ->
                val apexLabel = valueMapper.getShutterSpeedLabel(raw)
                // A label from the mapper wins; formatShutterSpeed is used only for raw values the
                // mapper does not know.
                if (apexLabel != null) {
                    apexLabel
                } else {
                    formatShutterSpeed(raw)
                }
            } ?: "Unknown"

            // Multiplies the raw value by 100, so a raw 2500 becomes 250000.
            val shutterSpeedNumeric = shutterSpeedValue?.let { it.toLong() * 100 }

            // Map Aperture
            val aperture = apertureValue?.let { raw ->
                valueMapper.getApertureLabel(raw) ?: "f/${raw.toFloat() / 100}"
            } ?: "Unknown"

            // Integer division drops the fraction: raw 560 yields 5, while the fallback display
            // string above shows f/5.6.
            val apertureNumeric = apertureValue?.let { it / 100 }

            // Map WhiteBalance
            val whiteBalance = whiteBalanceValue?.let { raw ->
                valueMapper.getWhiteBalanceLabel(raw) ?: mapWhiteBalanceDisplay(raw)
            } ?: "Unknown"

            // Display values; RAW + JPEG (quality Fine) keeps JPEG enabled
            val rawEnabledDisplay = if (rawEnabled == true) "RAW" else "Off"
            val jpegEnabled = rawEnabled != true || jpegQuality != JpegQuality.Raw
            val jpegEnabledDisplay = if (jpegEnabled) "JPEG" else "Off"
            val fileFormatDisplay = if (rawEnabled != true) "JPEG" else if (jpegEnabled) "ORF+JPEG" else "ORF"

            // The enum always comes from the local table, even when the label came from the
            // mapper, so a code known only to the mapper gets a proper label but
            // WhiteBalance.Unknown.
            val wb = whiteBalanceValue?.let { mapWhiteBalance(it) }
                ?: WhiteBalance.Unknown
            val batteryLevelDisplay = batteryValue?.let { "$it%" } ?: "Unknown"

            val params = CameraParameters(
                rawEnabled = rawEnabled,
                rawDisplay = rawEnabledDisplay,
                jpegEnabled = jpegEnabled,
                jpegDisplay = jpegEnabledDisplay,
                jpegQuality = jpegQuality,
                jpegQualityDisplay = fileFormatDisplay,
                whiteBalance = wb,
                whiteBalanceDisplay = whiteBalance,
                isoDisplay = iso,
                iso = isoValue,
                shutterDisplay = shutterSpeed,
                shutterUs = shutterSpeedNumeric,
                apertureDisplay = aperture,
                aperture = apertureNumeric,
                batteryPercent = batteryValue,
                batteryDisplay = batteryLevelDisplay
            )

            Result.success(params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read parameters: ${e.message}", e))
        }
    }

    /**
     * Needs an open session. A failed pre-capture listing, no new handles, and no downloaded file
     * each end in a different failure, and any exception becomes CaptureFailed. onPhaseChange
     * receives "processing" before polling and "transferring" before download. The calling thread
     * blocks through the polling and retry sleeps.
     */
    override fun captureAndDownload(
        outputDir: File,
        downloadRaw: Boolean,
        onPhaseChange: ((String) -> Unit)?
    ): Result<CaptureOutput> {
        val session = ptpSession
        if (session == null || !isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        return try {
            Log.d(TAG, "Starting $vendorName capture sequence...")

            // Step 1: Get existing handles before capture. Without them, every object on the card
            // would look new, so the capture fails instead.
            val existingHandles = getObjectHandles(session)
                ?: return Result.failure(DslrError.CaptureFailed("Failed to list objects before capture"))
            Log.d(TAG, "Handles before capture: ${existingHandles.size}")

            // Step 2: Send InitiateCapture
            session.simpleRequest(
                0x100E.toShort(),
                intArrayOf(0, 0)
            )
            Log.d(TAG, "InitiateCapture sent")

            // Step 3: Poll for new objects
            onPhaseChange?.invoke("processing")
            Log.d(TAG, "Phase: processing")
            // Returns only handles absent from the snapshot; the wait can last about 30 seconds
            // before giving up.
            val newHandles = pollForNewObjects(session, existingHandles)

            if (newHandles.isEmpty()) {
                return Result.failure(DslrError.CaptureFailed("No photo captured"))
            }

            Log.d(TAG, "Found ${newHandles.size} new object(s)")

            // Step 4: Download objects
            onPhaseChange?.invoke("transferring")
            Log.d(TAG, "Phase: transferring")
            // downloadRaw decides whether ORF objects are fetched. Handles that fail are skipped,
            // so the list can be shorter than newHandles.
            val downloaded = downloadObjects(session, newHandles, outputDir, downloadRaw)

            if (downloaded.isEmpty()) {
                return Result.failure(DslrError.DownloadFailed("Failed to download photo"))
            }

            // Separate JPEG and RAW files
            val jpegFile = downloaded.find { it.name.lowercase().endsWith(".jpg") }
            // Matching ignores case but only .jpg and .orf are recognised; any other name, such as
            // .jpeg, falls through to downloaded.first() below.
            val rawFile = downloaded.find { it.name.lowercase().endsWith(".orf") }

            // Determine primary file
            val primaryFile = jpegFile ?: rawFile ?: downloaded.first()
            // rawFile goes into the secondary slot only when a JPEG took the primary slot; with an
            // ORF alone it becomes the primary and the output's rawFile is null. objectHandle is
            // the first new handle, which need not belong to primaryFile.
            val secondaryFile = if (primaryFile != rawFile) rawFile else null

            Result.success(
                CaptureOutput(
                    jpegFile = primaryFile,
                    rawFile = secondaryFile,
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
     * Sends the standard PTP DeleteObject operation. Success here only means simpleRequest
     * returned without throwing.
     */
    override fun deleteObject(handle: Int): Result<Unit> {
        val session = ptpSession
        if (session == null || !isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        return try {
            Log.d(TAG, "Deleting object handle: 0x${handle.toString(16)}")

            // Send DeleteObject with param2=0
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
     * Deletes in list order and stops at the first failure, returning it. Handles already deleted
     * stay deleted, and later ones are not attempted. An empty list succeeds.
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

    // region Private Helpers

    private fun findPtpInterface(): UsbInterface? {
        // First look for an interface of the PTP (still image) class
        for (i in 0 until device.interfaceCount) {
            // Interfaces are checked in index order, so the first still-image interface wins even
            // if a later one also matches.
            val iface = device.getInterface(i)
            if (iface.interfaceClass == USB_CLASS_PTP) {
                return iface
            }
        }

        // Fallback: Return interface with at least 2 endpoints
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Reached only when no interface declares the still-image class. The first interface
            // with two or more endpoints is taken without checking the endpoints' types or
            // directions.
            if (iface.endpointCount >= 2) {
                return iface
            }
        }

        // Null makes connect fail with "No PTP interface found" before any device is opened.
        return null
    }

    private fun getObjectHandles(session: PtpSession): Set<Int>? {
        return try {
            // Exceptions are logged and turned into null so callers can tell a failed listing from
            // an empty card; toSet also drops duplicate handles.
            session.getObjectHandles(STORAGE_ALL, FORMAT_ALL).toSet()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get object handles", e)
            null
        }
    }

    /**
     * Waits for handles that were not in beforeHandles to appear and settle. The worst case is 150
     * sleeps of 200 ms, about 30 seconds plus request time, followed by one last listing. The
     * earliest return comes after the third poll, roughly 600 ms after the trigger.
     */
    private fun pollForNewObjects(
        session: PtpSession,
        beforeHandles: Set<Int>
    ): List<Int> {
        val maxAttempts = 150
        val pollDelay = 200L

        // Require 3 consecutive polls with new handles before returning, so the
        // handle list has settled before downloading.
        val stabilityTarget = 3
        // Counts consecutive polls that saw any new handle. The same set does not have to repeat,
        // and the set returned is the one seen on the deciding poll.
        var stable = 0

        repeat(maxAttempts) { attempt ->
            Thread.sleep(pollDelay)

            // A failed listing becomes an empty set, so it resets the stability count just like a
            // poll with nothing new.
            val currentHandles = getObjectHandles(session).orEmpty()
            // Set difference against the pre-capture snapshot; a failed poll counts as empty.
            val newHandles = currentHandles - beforeHandles

            if (newHandles.isNotEmpty()) {
                // Example: polls seeing nothing, then {A}, {A, B}, {A, B} return [A, B] on the
                // fourth poll; an empty poll in between would restart the count.
                stable++
                if (stable >= stabilityTarget) return newHandles.toList()
                // Still stabilizing — keep polling
                return@repeat
            }

            // No new handles — reset stability counter
            stable = 0
        }

        // Timed out — return the final diff so a real new file isn't silently
        // dropped. Empty diff means captureAndDownload reports "no photo captured".
        val finalHandles = getObjectHandles(session).orEmpty()
        return (finalHandles - beforeHandles).toList()
    }

    /**
     * Downloads each handle into outputDir in the given order and returns only the files that
     * arrived. Handles are independent: missing object info, a skipped ORF, a rejected name or
     * three failed attempts move on to the next handle without failing the whole call.
     */
    private fun downloadObjects(
        session: PtpSession,
        handles: List<Int>,
        outputDir: File,
        downloadRaw: Boolean
    ): List<File> {
        val downloaded = mutableListOf<File>()

        outputDir.mkdirs()

        for (handle in handles) {
            try {
                // Get object info
                val rawInfo = session.getObjectInfo(handle) ?: continue
                val objInfo = ObjectInfoPacket(rawInfo)

                // Check if we should skip RAW
                val formatCode = objInfo.formatCode.toInt() and 0xFFFF
                // Masking to the low 16 bits keeps the comparison with ORF from depending on sign
                // extension in toInt.
                if (!downloadRaw && formatCode == OlympusConstants.FormatCode.ORF) {
                    Log.d(TAG, "Skipping RAW file: ${objInfo.fileName}")
                    continue
                }

                val destFile = File(outputDir, objInfo.fileName)
                // The canonical path must lie strictly below outputDir, so a name with .. segments
                // or an absolute path that resolves elsewhere is skipped.
                if (!isInsideDirectory(outputDir, destFile)) {
                    Log.w(TAG, "Skipping object with invalid file name: ${objInfo.fileName}")
                    continue
                }

                // Download with retries
                for (retry in 0 until 3) {
                    try {
                        // use closes the callback after each attempt, whether getObject returned
                        // or threw; the file is recorded only after a call that returns.
                        FileDataCallback(destFile).use { callback ->
                            session.getObject(handle, callback)
                        }
                        downloaded.add(destFile)
                        Log.i(TAG, "Downloaded: ${objInfo.fileName}")
                        break
                    } catch (e: Exception) {
                        Log.w(TAG, "Download attempt ${retry + 1} failed: ${e.message}")
                        // Backoff grows per attempt: 500 ms after the first failure and 1000 ms
                        // after the second. The third failure ends the loop at once, and the
                        // handle is not added.
                        if (retry < 3 - 1) {
                            Thread.sleep(500L * (retry + 1))
                        }
                    }
                }

            } catch (e: Exception) {
                // Exceptions outside the retry loop, such as from getObjectInfo or from parsing
                // ObjectInfoPacket, are logged and skip only this handle.
                Log.e(TAG, "Failed to process handle 0x${handle.toString(16)}", e)
            }
        }

        return downloaded
    }

    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        // Both paths are made canonical, which resolves .. segments and symbolic links, before the
        // prefix test. Appending the separator keeps a sibling such as photos2 from passing as
        // inside photos, and means the base directory itself does not count.
        val basePath = baseDir.canonicalFile.path
        val filePath = file.canonicalFile.path
        return filePath.startsWith(basePath + File.separator)
    }

    /**
     * Returns the property as an int, or null. With four or more bytes the first four are read
     * through getIntL. With two or three, the first two are read as an unsigned 16-bit value, so
     * 0x8010 stays 32784 instead of turning negative. Shorter replies and any exception give null,
     * which callers show as Unknown.
     */
    private fun readProperty(session: PtpSession, propertyCode: Int): Int? {
        return try {
            val result = session.getDevicePropValue(propertyCode.toShort())
            if (result != null && result.bufferSize >= 4) {
                result.getIntL(0)
            } else if (result != null && result.bufferSize >= 2) {
                // Try as 16-bit
                result.getShortL(0).toInt() and 0xFFFF
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read property 0x${propertyCode.toString(16)}", e)
            null
        }
    }

    /**
     * Map Olympus image format value to RAW enabled state + JpegQuality level.
     *   0-2 = JPEG only
     *   3-4 = RAW
     *   5-6 = RAW + JPEG
     */
    private fun mapOlympusQuality(value: Int): Pair<Boolean?, JpegQuality> {
        // Values outside 0 to 6, negative ones included, give a null RAW state and Unknown
        // quality.
        return when (value) {
            0, 1, 2 -> Pair(false, JpegQuality.Fine)  // JPEG
            3, 4 -> Pair(true, JpegQuality.Raw)       // RAW
            5, 6 -> Pair(true, JpegQuality.Fine)      // RAW + JPEG
            else -> Pair(null, JpegQuality.Unknown)
        }
    }

    /**
     * Map Olympus WhiteBalance value to WhiteBalance enum.
     */
    private fun mapWhiteBalance(value: Int): WhiteBalance {
        // Keep in step with mapWhiteBalanceDisplay: both tables cover the same seven codes, and
        // readParameters takes the enum from here but may take the label from there.
        return when (value) {
            2 -> WhiteBalance.Auto
            4 -> WhiteBalance.Daylight
            5 -> WhiteBalance.Fluorescent
            6 -> WhiteBalance.Tungsten
            7 -> WhiteBalance.Flash
            // These two codes have bit 15 set; they match because readProperty returns 16-bit
            // replies as positive ints.
            0x8010 -> WhiteBalance.Cloudy
            0x8011 -> WhiteBalance.Shade
            else -> WhiteBalance.Unknown
        }
    }

    /**
     * Zero is caught first because the fraction branches divide by the value.
     */
    private fun formatShutterSpeed(value: Int): String {
        // Olympus uses 1/10000 second units
        if (value == 0) return "Unknown"
        return when {
            // Integer division truncates whole seconds: 25000 gives 2s and 15000 gives 1s.
            value >= 10000 -> "${value / 10000}s"
            // Values below 10000 become a fraction with integer division, e.g. 2500 gives "1/4",
            // 3000 gives "1/3" and 500 gives "1/20".
            value >= 1000 -> "1/${10000 / value}"
            else -> "1/${10000 / value}"
        }
    }

    /**
     * Fallback labels, used only when the ValueMapper has no label for the raw value.
     */
    private fun mapWhiteBalanceDisplay(value: Int): String {
        return when (value) {
            2 -> "Auto"
            4 -> "Daylight"
            5 -> "Fluorescent"
            6 -> "Tungsten"
            7 -> "Flash"
            0x8010 -> "Cloudy"
            0x8011 -> "Shade"
            else -> "Unknown"
        }
    }

    // endregion

}
