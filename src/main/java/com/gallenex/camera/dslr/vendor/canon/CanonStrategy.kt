package com.gallenex.camera.dslr.vendor.canon

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log

import com.gallenex.camera.dslr.api.CameraInfo
import com.gallenex.camera.dslr.api.CameraParameters
import com.gallenex.camera.dslr.api.DslrError
import com.gallenex.camera.dslr.api.FocusMode
import com.gallenex.camera.dslr.api.JpegQuality
import com.gallenex.camera.dslr.api.ShootingMode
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
 * Canon EOS vendor strategy.
 *
 * Opens the USB connection, drives a PtpConnection_Usb / PtpSession pair and
 * keeps the camera's DeviceInfo for model-specific capture handling.
 */
class CanonStrategy(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    context: Context
) : VendorStrategy {

    companion object {
        private const val TAG = "CanonStrategy"
        private const val USB_CLASS_PTP = 6

        /**
         * Cameras that support the RemoteRelease command (EOS R series and some newer bodies).
         * Other cameras use Canon_Capture instead.
         */
        fun supportsRemoteRelease(deviceName: String): Boolean {
            // EOS R series
            if (deviceName.contains("EOS R", ignoreCase = true)) return true
            // EOS 5D Mark IV
            if (deviceName.contains("EOS 5D", ignoreCase = true) &&
                deviceName.contains("IV", ignoreCase = true)) return true
            // EOS-1D models with "II" or "III" in the name
            if (deviceName.contains("EOS-1D", ignoreCase = true) &&
                (deviceName.contains("II", ignoreCase = true) ||
                 deviceName.contains("III", ignoreCase = true))) return true
            // Default: use Canon_Capture
            return false
        }
    }

    override val vendorId: Int = CanonConstants.VENDOR_ID
    override val vendorName: String = "Canon"

    private var connection: UsbDeviceConnection? = null
    private var ptpConnection: PtpConnection_Usb? = null
    private var ptpSession: PtpSession? = null
    private var deviceInfo: DeviceInfoPacket? = null

    // Compatibility data from repository (JSON-based)
    private val compatRepository = CameraCompatRepository.getInstance(context)
    private val propertyResolver = PropertyResolver.forCanonEOS(compatRepository)
    private val valueMapper = ValueMapper.forCanonEOS(compatRepository)

    // Quirks for specific camera models
    private var quirks: Set<Quirk> = emptySet()

    // Session keep-alive tracking
    // A keep-alive request is sent at most every 8 seconds while polling for capture events.
    private var lastKeepAliveTime: Long = 0
    /**
     * Eight seconds between keep-alive requests.
     */
    private val keepAliveIntervalMs = 8000L

    // Camera status tracking
    // Status events (0xC18B) tell whether the camera is busy.
    // When status == 0 the camera is ready for new commands.
    @Volatile private var cameraStatus: Int = -1 // -1 = unknown, 0 = ready, 1 = busy

    /**
     * Helper to check if a quirk is present for this session.
     */
    private fun hasQuirk(quirk: Quirk): Boolean = quirk in quirks

    override fun connect(quirks: Set<Quirk>): Result<CameraInfo> {
        this.quirks = quirks
        Log.d(TAG, "Connecting to Canon camera: ${device.deviceName}, quirks=$quirks")

        try {
            // Find the PTP interface
            val ptpInterface = findPtpInterface()
            if (ptpInterface == null) {
                return Result.failure(DslrError.SessionFailed("No PTP interface found"))
            }

            // Open USB connection
            val conn = usbManager.openDevice(device)
            if (conn == null) {
                return Result.failure(DslrError.SessionFailed("Failed to open USB connection"))
            }
            connection = conn

            // Create PTP connection over USB
            val endpoints = AndroidUsbEndpoints(conn, ptpInterface)
            val usbPort = PtpUsbPort(endpoints)
            ptpConnection = PtpConnection_Usb(usbPort)

            // Create session
            ptpSession = PtpSession(ptpConnection)

            // Initialize connection
            Log.d(TAG, "Initializing PTP connection...")
            // Must run before any session request; getDeviceInfo below depends on an initialized
            // transport.
            ptpConnection!!.connectAndInit(null, device.deviceName, null)

            // Get device info
            Log.d(TAG, "Getting device info...")
            val infoBuffer = ptpSession!!.getDeviceInfo(false)
            if (infoBuffer == null) {
                disconnect()
                return Result.failure(DslrError.SessionFailed("Failed to get device info"))
            }
            deviceInfo = DeviceInfoPacket(infoBuffer)

            val info = CameraInfo(
                vendorId = device.vendorId,
                productId = device.productId,
                manufacturer = deviceInfo!!.manufacturer,
                model = deviceInfo!!.model,
                serialNumber = deviceInfo!!.serialNumber,
                firmwareVersion = deviceInfo!!.deviceVersion
            )

            Log.i(TAG, "Connected to: ${info.manufacturer} ${info.model}")

            // Initialize keep-alive timestamp
            lastKeepAliveTime = System.currentTimeMillis()

            // Reset camera status to unknown
            cameraStatus = -1

            return Result.success(info)

        } catch (e: Exception) {
            Log.e(TAG, "Connection failed", e)
            // Clears any half-built state so a later connect starts fresh.
            disconnect()
            return Result.failure(DslrError.SessionFailed("Connection failed: ${e.message}", e))
        }
    }

    override fun disconnect() {
        Log.d(TAG, "Disconnecting...")
        try {
            // With the DONT_CLOSE_SESSION quirk, disconnect without closing the PTP session
            if (hasQuirk(Quirk.DONT_CLOSE_SESSION)) {
                Log.d(TAG, "Skipping CloseSession (DONT_CLOSE_SESSION quirk)")
                ptpConnection?.disconnect()
            } else {
                ptpSession?.closeAndDisconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error closing PTP session", e)
        }

        // Runs even when closing the PTP session failed, so the USB handle is always released and
        // every field cleared.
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
     * Both the USB handle and the PTP transport must be up; the first is cleared only by
     * disconnect.
     */
    override fun isConnected(): Boolean = connection != null && ptpConnection?.isConnected == true

    override fun readEssentialParameters(): Result<CameraParameters> {
        val session = ptpSession
        if (session == null || !isConnected()) {
            return Result.failure(DslrError.NotConnected())
        }

        return try {
            // Enable remote mode and event mode first
            try {
                // Failures here are swallowed so reading can go on for cameras that reject these
                // requests; in captureAndDownload the same requests are not guarded and a failure
                // ends the capture.
                session.simpleRequest(0x9114.toShort(), intArrayOf(0x01))
                session.simpleRequest(0x9115.toShort(), intArrayOf(0x01))
                // Unlike readParameters, this waits 500 ms; the event-driven reads that follow
                // depend on the camera having switched state.
                Thread.sleep(500) // Wait for camera to switch state
                Log.d(TAG, "Remote mode enabled for property reading")
            } catch (e: Exception) {
                Log.w(TAG, "Could not enable remote mode, continuing anyway", e)
            }

            // Clear cached image format - will be populated by event parsing
            lastParsedImageFormat = null

            // For Canon EOS, properties often come via events, not direct reads
            // Poll events first to get any pending property change notifications
            val eventProperties = readPropertiesFromEvents(session)

            // Property codes from JSON compatibility database, with hardcoded fallbacks
            val propImageFormat = propertyResolver.imageFormat ?: CanonConstants.Property.IMAGE_QUALITY
            val propBatteryPower = propertyResolver.batteryPower ?: CanonConstants.Property.EOS_BATTERY_POWER
            val propAvailableShots = propertyResolver.availableShots ?: CanonConstants.Property.AVAILABLE_SHOTS

            Log.d(TAG, "Using property codes from JSON: imageFormat=0x${propImageFormat.toString(16)}, batteryPower=0x${propBatteryPower.toString(16)}, availableShots=0x${propAvailableShots.toString(16)}")

            // Read IMAGE_QUALITY from events first; retry directly if not available
            var rawImageFormat = eventProperties[propImageFormat]
            if (rawImageFormat != null) {
                Log.d(TAG, "IMAGE_QUALITY from events: 0x${rawImageFormat.toString(16)}")
            } else {
                Log.d(TAG, "IMAGE_QUALITY not in events, trying direct read...")
                var attempt = 0
                // Up to three direct reads, with a 500 ms pause before the second and third.
                while (rawImageFormat == null && attempt < 3) {
                    if (attempt > 0) {
                        Log.d(TAG, "Retrying IMAGE_QUALITY read (attempt ${attempt + 1}/3)")
                        Thread.sleep(500)
                    }
                    rawImageFormat = readProperty(session, propImageFormat)
                    attempt++
                }
            }

            // Battery: check events first, then try direct read
            var batteryValue = eventProperties[propBatteryPower]
            if (batteryValue == null) {
                batteryValue = readProperty(session, propBatteryPower)
            }
            if (batteryValue != null) {
                Log.d(TAG, "Battery value: 0x${batteryValue.toString(16)} (from property 0x${propBatteryPower.toString(16)})")
            }

            // Available shots: check events first, then try direct read
            var availableShotsValue = eventProperties[propAvailableShots]
            if (availableShotsValue == null) {
                availableShotsValue = readProperty(session, propAvailableShots)
            }
            if (availableShotsValue != null) {
                Log.d(TAG, "Available shots: $availableShotsValue")
            }

            // Use parsed ImageFormat if available (from event), otherwise use raw value
            val (hasRaw, hasJpeg, jpegQuality) = if (lastParsedImageFormat != null) {
                // We have a properly parsed ImageFormat struct
                val parsed = lastParsedImageFormat!!
                val quality = when (parsed.jpegSize) {
                    0 -> JpegQuality.Large
                    1 -> JpegQuality.Medium
                    2 -> JpegQuality.Small
                    else -> JpegQuality.Unknown
                }
                Log.d(TAG, "IMAGE_QUALITY from parsed struct: hasRaw=${parsed.hasRaw}, hasJpeg=${parsed.hasJpeg}, jpegSize=${parsed.jpegSize}")
                Triple(parsed.hasRaw, parsed.hasJpeg, quality)
            } else if (rawImageFormat != null) {
                // Fallback: use simple mapping (may have false positives)
                Log.d(TAG, "IMAGE_QUALITY raw value: 0x${rawImageFormat.toString(16)}")
                CanonPropertyMapper.mapImageQuality(rawImageFormat)
            } else {
                // No data available - report as unknown rather than guessing
                Log.w(TAG, "Failed to read IMAGE_QUALITY from events and direct read")
                Triple(null, null, JpegQuality.Unknown)
            }

            // Generate display string showing actual configuration, e.g. "S2F", "RAW+L"
            val jpegQualityDisplay = if (lastParsedImageFormat != null) {
                val parsed = lastParsedImageFormat!!
                val sizePrefix = when (val size = parsed.jpegSize) {
                    0 -> "L"
                    1 -> "M"
                    2 -> "S"
                    // Sizes 13, 14 and 15 map to S1, S2 and S3; the smart cast is lost inside the
                    // when subject, hence the null default.
                    13, 14, 15 -> "S${(size ?: 0) - 12}"  // S1, S2, S3
                    null -> ""
                    else -> "Size$size"
                }
                val fineSuffix = if (parsed.jpegCompression == 3) "F" else ""
                when {
                    parsed.hasRaw && parsed.hasJpeg -> "RAW+$sizePrefix$fineSuffix"
                    parsed.hasRaw -> "RAW"
                    // A JPEG with a size outside the cases still has a prefix such as "Size7", so
                    // "JPEG" shows only when the prefix and suffix are both empty.
                    parsed.hasJpeg -> "${sizePrefix}${fineSuffix}".ifEmpty { "JPEG" }
                    else -> "Unknown"
                }
            } else if (rawImageFormat != null) {
                CanonPropertyMapper.mapJpegQualityDisplay(jpegQuality, hasRaw ?: false)
            } else {
                "Unknown"
            }

            // Read AUTO_EXPOSURE_MODE from events
            val autoExposureModeCode = propertyResolver.autoExposureMode ?: CanonConstants.Property.SHOOTING_MODE
            val autoExposureModeValue = eventProperties[autoExposureModeCode]

            val (shootingMode, shootingModeDisplay) = if (autoExposureModeValue != null) {
                // Use JSON label when available, otherwise the hardcoded mapper
                val mapping = valueMapper.map("autoExposureMode", autoExposureModeValue)
                val display = mapping?.label
                if (display != null) {
                    val modeEnum = when (display.uppercase()) {
                        "M", "MANUAL" -> ShootingMode.Manual
                        "AV", "APERTURE PRIORITY" -> ShootingMode.AperturePriority
                        "TV", "SHUTTER PRIORITY" -> ShootingMode.ShutterPriority
                        "P", "PROGRAM" -> ShootingMode.Program
                        "AUTO" -> ShootingMode.Auto
                        "BULB" -> ShootingMode.Bulb
                        else -> ShootingMode.Unknown
                    }
                    val abbrev = when (display.uppercase()) {
                        "M", "MANUAL" -> "M"
                        "AV", "APERTURE PRIORITY" -> "Av"
                        "TV", "SHUTTER PRIORITY" -> "Tv"
                        "P", "PROGRAM" -> "P"
                        "AUTO" -> "Auto"
                        "BULB" -> "Bulb"
                        else -> display
                    }
                    Pair(modeEnum, abbrev)
                } else {
                    CanonPropertyMapper.mapShootingMode(autoExposureModeValue)
                }
            } else {
                Pair(ShootingMode.Unknown, "Unknown")
            }
            Log.d(TAG, "ShootingMode: raw=0x${autoExposureModeValue?.toString(16)}, mode=$shootingMode, display=$shootingModeDisplay")

            // Read FOCUS_MODE from events
            val focusModeCode = propertyResolver.focusMode ?: CanonConstants.Property.FOCUS_MODE
            val focusModeValue = eventProperties[focusModeCode]

            val (focusMode, focusModeDisplay) = if (focusModeValue != null) {
                // Use JSON label when available, otherwise the hardcoded mapper
                val mapping = valueMapper.map("focusMode", focusModeValue)
                val display = mapping?.label
                if (display != null) {
                    val modeEnum = when (display.uppercase()) {
                        "MANUAL" -> FocusMode.Manual
                        "AI FOCUS", "AUTO" -> FocusMode.AutoAI
                        "AI SERVO", "CONTINUOUS" -> FocusMode.AutoContinuous
                        "ONE SHOT", "ONE-SHOT" -> FocusMode.AutoSingle
                        "MF" -> FocusMode.Manual
                        "AF-A" -> FocusMode.AutoAI
                        "AF-C" -> FocusMode.AutoContinuous
                        "AF-S" -> FocusMode.AutoSingle
                        else -> FocusMode.Unknown
                    }
                    Pair(modeEnum, display)
                } else {
                    CanonPropertyMapper.mapFocusMode(focusModeValue)
                }
            } else {
                Pair(FocusMode.Unknown, "Unknown")
            }
            Log.d(TAG, "FocusMode: raw=0x${focusModeValue?.toString(16)}, mode=$focusMode, display=$focusModeDisplay")

            // Read ISO_SPEED from events
            val isoSpeedCode = propertyResolver.isoSpeed ?: CanonConstants.Property.ISO_SPEED
            val isoValue = eventProperties[isoSpeedCode]

            val (iso, isoDisplay) = if (isoValue != null) {
                // Use JSON for display and value, with fallback to hardcoded mapper
                val label = valueMapper.getIsoLabel(isoValue)
                val numericValue = valueMapper.getIsoValue(isoValue)
                if (label != null) {
                    Pair(numericValue, label)
                } else {
                    CanonPropertyMapper.mapIso(isoValue)
                }
            } else {
                Pair(null, "Unknown")
            }
            Log.d(TAG, "ISO: raw=0x${isoValue?.toString(16)}, value=$iso, display=$isoDisplay")

            // Battery level: JSON mapping first, hardcoded mapper as fallback
            val (batteryLevel, isOnAcPower, batteryDisplay) = if (batteryValue != null) {
                // Try JSON first
                val percent = valueMapper.getBatteryPercent(batteryValue)
                val label = valueMapper.getBatteryLabel(batteryValue)
                // Debug: show what's in JSON
                val batteryMappings = compatRepository.getValueMappings("canon.eos", "batteryLevel")
                Log.d(TAG, "Battery raw=0x${batteryValue.toString(16)}, JSON mappings available: ${batteryMappings?.keys}")
                if (percent != null) {
                    Log.d(TAG, "Battery mapped from JSON: $percent% ($label)")
                    // A JSON percentage implies battery power, so isOnAcPower is reported as false
                    // on this path.
                    Triple(percent, false, label ?: "$percent%")
                } else {
                    // Fall back to hardcoded mapper
                    Log.w(TAG, "Battery value $batteryValue not in JSON mappings (keys: ${batteryMappings?.keys}), using fallback mapper")
                    CanonPropertyMapper.mapBatteryLevel(batteryValue)
                }
            } else {
                Triple(null, null, "Unknown")
            }

            val params = CameraParameters(
                mode = shootingMode,
                modeDisplay = shootingModeDisplay,
                iso = iso,
                isoDisplay = isoDisplay,
                rawEnabled = hasRaw,
                rawDisplay = if (hasRaw == true) "RAW" else "Off",
                jpegEnabled = hasJpeg,
                jpegDisplay = if (hasJpeg == true) "JPEG" else "Off",
                jpegQuality = jpegQuality,
                jpegQualityDisplay = jpegQualityDisplay,
                focusMode = focusMode,
                focusModeDisplay = focusModeDisplay,
                // Battery info
                batteryPercent = batteryLevel,
                isOnAcPower = isOnAcPower,
                batteryDisplay = batteryDisplay,
                // Available shots
                availableShots = availableShotsValue   // null if not available
            )

            Log.d(TAG, "Essential parameters: mode=$shootingModeDisplay, focus=$focusModeDisplay, iso=$isoDisplay, rawEnabled=$hasRaw, jpegQuality=$jpegQualityDisplay, battery=${batteryLevel}%, shots=$availableShotsValue")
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
            // Enable remote mode and event mode first
            try {
                session.simpleRequest(0x9114.toShort(), intArrayOf(0x01))
                session.simpleRequest(0x9115.toShort(), intArrayOf(0x01))
                Thread.sleep(200) // Wait for camera to switch state
                Log.d(TAG, "Remote mode enabled for readParameters")
            } catch (e: Exception) {
                Log.w(TAG, "Could not enable remote mode in readParameters, continuing anyway", e)
            }

            // Read all parameters via direct property reads
            val params = CameraParameters(
                mode = readShootingMode(session),
                modeDisplay = readShootingModeDisplay(session),
                iso = readIso(session),
                isoDisplay = readIsoDisplay(session),
                shutterUs = readShutterSpeed(session),
                shutterDisplay = readShutterSpeedDisplay(session),
                aperture = readAperture(session),
                apertureDisplay = readApertureDisplay(session),
                rawEnabled = readRawEnabled(session),
                rawDisplay = if (readRawEnabled(session) == true) "RAW" else "Off",
                jpegEnabled = readJpegEnabled(session),
                jpegDisplay = if (readJpegEnabled(session) == true) "JPEG" else "Off",
                jpegQuality = readJpegQuality(session),
                jpegQualityDisplay = readJpegQualityDisplay(session),
                whiteBalance = readWhiteBalance(session),
                whiteBalanceDisplay = readWhiteBalanceDisplay(session),
                evCompensation = readEvCompensation(session),
                evCompensationDisplay = readEvCompensationDisplay(session),
                focusMode = readFocusMode(session),
                focusModeDisplay = readFocusModeDisplay(session),
                batteryPercent = readBatteryLevel(session),
                batteryDisplay = readBatteryDisplay(session),
                isOnAcPower = readIsOnAcPower(session),
                availableShots = readAvailableShots(session)
            )

            Result.success(params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read parameters", e)
            Result.failure(DslrError.ParameterReadFailed("Failed to read parameters: ${e.message}", e))
        }
    }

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
            Log.d(TAG, "Starting capture and download...")

            // Enable remote mode and event mode
            session.simpleRequest(0x9114.toShort(), intArrayOf(0x01))
            session.simpleRequest(0x9115.toShort(), intArrayOf(0x01))
            Log.d(TAG, "Remote mode set")

            // Set capture destination to Card so photos are saved to the SD card
            try {
                // Value 2 selects the card as destination; failure is only logged because some
                // cameras need this set by hand.
                session.canon_setDevicePropValue(CanonConstants.Property.CAPTURE_DESTINATION.toShort(), CanonConstants.CaptureDestination.CARD)
                Log.d(TAG, "Capture destination set to Card")
            } catch (e: Exception) {
                Log.w(TAG, "Could not set capture destination, camera may require manual setting", e)
            }

            // Clear any stale events from previous captures (prevents downloading old photos)
            // Also checks camera status - waits for camera to be ready if busy writing to SD
            if (!clearStaleEvents(session)) {
                Log.w(TAG, "Camera still busy, attempting capture anyway")
            }

            // Trigger capture using appropriate method:
            // - Models supporting it: RemoteReleaseOn/Off
            // - Other cameras: Canon_Capture
            val model = deviceInfo?.model ?: ""
            if (supportsRemoteRelease(model)) {
                Log.d(TAG, "Using RemoteRelease for: $model")
                captureWithRemoteRelease(session)
            } else {
                Log.d(TAG, "Using Canon_Capture for: $model")
                captureWithCanonCapture(session)
            }

            // Wait for camera to finish writing to SD card
            onPhaseChange?.invoke("processing")
            Log.d(TAG, "Phase: processing (waiting for camera to save to SD)")

            // Poll for new objects via Canon events (max 60s)
            val objectHandles = pollForNewObjects(session)

            // pollForNewObjects throws on timeout instead of returning an empty list, so this
            // check is only a guard.
            if (objectHandles.isEmpty()) {
                return Result.failure(DslrError.CaptureFailed("No photo captured"))
            }

            // Switch to transferring phase
            onPhaseChange?.invoke("transferring")
            Log.d(TAG, "Phase: transferring")

            // Download the captured file(s) with retry logic
            val downloadedFiles = downloadObjects(session, objectHandles, outputDir, downloadRaw)

            if (downloadedFiles.isEmpty()) {
                return Result.failure(DslrError.DownloadFailed("Failed to download photo"))
            }

            // Find JPEG and RAW files
            val jpegFile = downloadedFiles.find { it.name.lowercase().endsWith(".jpg") }
            val rawFile = downloadedFiles.find {
                val name = it.name.lowercase()
                name.endsWith(".cr2") || name.endsWith(".cr3") || name.endsWith(".crw")
            }

            // A RAW-only result counts as a failure, because the output always needs a JPEG.
            if (jpegFile == null) {
                // No JPEG found - fail rather than returning a result with no display file
                return Result.failure(DslrError.DownloadFailed("No JPEG file downloaded"))
            }

            Result.success(CaptureOutput(
                jpegFile = jpegFile,
                rawFile = rawFile,
                objectHandle = objectHandles.first(),
                handles = objectHandles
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
            // PTP DeleteObject (0x100B)
            session.simpleRequest(0x100B.toShort(), intArrayOf(handle, 0))
            Log.d(TAG, "Object deleted")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete object", e)
            Result.failure(DslrError.DeleteFailed("Failed to delete: ${e.message}", e))
        }
    }

    /**
     * Handles deleted before a failure stay deleted; the loop does not roll back.
     */
    override fun deleteObjects(handles: List<Int>): Result<Unit> {
        // Delete one at a time, stopping at the first failure
        for (handle in handles) {
            val result = deleteObject(handle)
            if (result.isFailure) {
                return result
            }
        }
        return Result.success(Unit)
    }

    /**
     * Find the PTP USB interface.
     */
    private fun findPtpInterface(): UsbInterface? {
        // First, look for explicit PTP class interface
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Class 6 is the USB Still Image class that PTP cameras report.
            if (iface.interfaceClass == USB_CLASS_PTP) {
                return iface
            }
        }

        // Fallback: find any interface with at least two endpoints
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Fallback for devices that report a vendor class; two endpoints is the least a bulk
            // in/out pair needs.
            if (iface.endpointCount >= 2) {
                return iface
            }
        }

        return null
    }

    /**
     * Clear stale events from the camera before triggering a new capture.
     * This prevents downloading old photos that were never retrieved.
     *
     * Also tracks camera status and keeps polling while the camera is busy
     * (e.g., writing to SD), for up to 5 seconds.
     *
     * @return true if camera is ready, false if camera is still busy after timeout
     */
    private fun clearStaleEvents(session: PtpSession): Boolean {
        var clearedHandles = 0
        var clearedEvents = 0

        // Poll events until no events are left and the camera is not busy, or we time out
        val startWait = System.currentTimeMillis()
        val maxWaitMs = 5000L  // Wait up to 5 seconds for camera to be ready
        val waitDelayMs = 100L

        // Each empty poll while busy sleeps 100 ms; non-empty batches loop right away so queued
        // events drain fast.
        while (System.currentTimeMillis() - startWait < maxWaitMs) {
            val events = session.canon_checkEvents()

            if (events.isEmpty()) {
                // No events at all - check if camera is ready
                if (cameraStatus != CanonConstants.CameraStatus.BUSY) {
                    if (clearedHandles > 0 || clearedEvents > 0) {
                        Log.d(TAG, "Cleared $clearedHandles stale handles, $clearedEvents events, camera ready")
                    }
                    return true
                }
                // Still busy but no events - keep waiting
                Thread.sleep(waitDelayMs)
                continue
            }

            clearedEvents += events.size

            // Process events to clear them from camera (but ignore any photo handles)
            for (event in events) {
                val buffer = event.buffer
                if (buffer.size >= 12) {
                    val eventType = readShortLE(buffer, 4)
                    val value = readIntLE(buffer, 8)

                    // Track camera status (0xC18B) - this is NOT a new photo
                    if (eventType == CanonConstants.EventType.CAMERA_STATUS_CHANGED && value != cameraStatus) {
                        Log.d(TAG, "Camera status changed: $cameraStatus -> $value (${if (value == CanonConstants.CameraStatus.READY) "ready" else "busy"})")
                        cameraStatus = value
                    }

                    // Count handles but don't return them - these are stale photos from before
                    when (eventType) {
                        CanonConstants.EventType.REQUEST_OBJECT_TRANSFER_OLD,
                        CanonConstants.EventType.OBJECT_ADDED,
                        CanonConstants.EventType.OBJECT_ADDED_EX,
                        CanonConstants.EventType.REQUEST_OBJECT_TRANSFER,
                        CanonConstants.EventType.OBJECT_CONTENT_NEW -> {
                            if (isValidPhotoHandle(value)) {
                                clearedHandles++
                                Log.d(TAG, "Discarding stale handle: 0x${value.toUInt().toString(16)}")
                            }
                        }
                    }
                }
            }
        }

        // Final status check
        val isReady = cameraStatus != CanonConstants.CameraStatus.BUSY
        // Only status 1 counts as busy; any other non-zero value reported by 0xC18B still counts
        // as ready.
        if (!isReady) {
            Log.w(TAG, "Camera still busy after ${maxWaitMs}ms, proceeding anyway")
        }

        if (clearedHandles > 0) {
            Log.w(TAG, "Cleared $clearedHandles stale photo handles ($clearedEvents events)")
        }

        return isReady
    }

    /**
     * Poll Canon event channel for new objects (photos).
     * Canon cameras signal capture completion via events.
     *
     * Returns once handles were found and no new ones arrived for 5 polls;
     * throws CaptureFailed if nothing arrives within 60 seconds.
     */
    private fun pollForNewObjects(session: PtpSession): List<Int> {
        val objectHandles = mutableSetOf<Int>()
        val pollIntervalMs = 200  // 200ms polling interval
        val extendedTimeoutMs = 60000  // 60 seconds
        // 60000 / 200 = 300 polls; each one also pays for the event request, so real time runs
        // past 60 s.
        val maxPolls = extendedTimeoutMs / pollIntervalMs  // 300 polls

        Log.d(TAG, "Starting event polling (max ${extendedTimeoutMs}ms)...")

        var polls = 0
        var noHandleCount = 0
        // The counter only runs once at least one handle is known, so a slow camera gets the full
        // timeout before its first file shows up.
        val maxNoHandleCount = 5  // Only give up after 5 polls with no handles after receiving some

        while (polls < maxPolls) {
            Thread.sleep(pollIntervalMs.toLong())
            // Sends a keep-alive during long waits so the session does not lapse while the camera
            // writes to the card.
            sendKeepAliveIfNeeded(session)

            // Poll for Canon events
            val events = session.canon_checkEvents()
            var foundNewHandle = false

            for (event in events) {
                val buffer = event.buffer
                if (buffer.size < 12) continue

                // Parse Canon EOS event format
                val eventType = readShortLE(buffer, 4)
                val eventValue = readIntLE(buffer, 8)

                Log.d(TAG, "Event: type=0x${eventType.toString(16)}, handle=0x${eventValue.toUInt().toString(16)}, size=${buffer.size}")

                when (eventType) {
                    CanonConstants.EventType.REQUEST_OBJECT_TRANSFER_OLD,
                    CanonConstants.EventType.OBJECT_ADDED,
                    CanonConstants.EventType.OBJECT_ADDED_EX,
                    CanonConstants.EventType.OBJECT_CONTENT_NEW -> {
                        // add returns false for a handle already in the set, so repeated events do
                        // not reset the quiet counter.
                        if (isValidPhotoHandle(eventValue) && objectHandles.add(eventValue)) {
                            Log.d(TAG, "Found handle (0x${eventType.toString(16)}): 0x${eventValue.toUInt().toString(16)}")
                            foundNewHandle = true
                        }
                    }

                    CanonConstants.EventType.REQUEST_OBJECT_TRANSFER -> {  // May carry a second (RAW) handle
                        if (isValidPhotoHandle(eventValue) && objectHandles.add(eventValue)) {
                            Log.d(TAG, "Found handle: 0x${eventValue.toUInt().toString(16)}")
                            foundNewHandle = true
                        }
                        // Check for second handle (RAW) in the event data
                        if (buffer.size >= 16) {
                            val secondHandle = readIntLE(buffer, 12)
                            if (isValidPhotoHandle(secondHandle) && objectHandles.add(secondHandle)) {
                                Log.d(TAG, "Found RAW handle: 0x${secondHandle.toUInt().toString(16)}")
                                foundNewHandle = true
                            }
                        }
                    }

                    CanonConstants.EventType.CAMERA_STATUS_CHANGED -> {  // Camera status
                        // 0 = ready, otherwise busy
                        if (cameraStatus != eventValue) {
                            Log.d(TAG, "Camera status during capture: ${if (eventValue == CanonConstants.CameraStatus.READY) "ready" else "busy"}")
                            cameraStatus = eventValue
                        }
                    }
                }
            }

            // If we found a new handle, reset the "no handle" counter
            if (foundNewHandle) {
                noHandleCount = 0
            } else if (objectHandles.isNotEmpty()) {
                noHandleCount++
                // If we have handles but haven't seen new ones for a while, we're done
                if (noHandleCount >= maxNoHandleCount) {
                    Log.d(TAG, "No new handles for $maxNoHandleCount polls, returning ${objectHandles.size} handles")
                    break
                }
            }

            polls++
        }

        if (objectHandles.isEmpty()) {
            Log.w(TAG, "No photo handles after ${extendedTimeoutMs}ms (${extendedTimeoutMs / 1000}s)")
            throw DslrError.CaptureFailed("Capture timeout after ${extendedTimeoutMs / 1000}s - check focus/exposure settings or shutter speed")
        }

        return objectHandles.toList()
    }

    /**
     * Download captured objects to the output directory.
     * Includes retry logic to handle cameras still writing files to SD card.
     */
    private fun downloadObjects(
        session: PtpSession,
        objectHandles: List<Int>,
        outputDir: File,
        downloadRaw: Boolean
    ): List<File> {
        val downloadedFiles = mutableListOf<File>()

        // Ensure output directory exists
        outputDir.mkdirs()

        // Download each handle with retry logic
        // Camera may still be writing files to SD card when first download attempt is made
        for (handle in objectHandles) {
            try {
                // Get object info for filename and format
                val objInfoBuffer = session.getObjectInfo(handle) ?: continue
                val objInfo = ObjectInfoPacket(objInfoBuffer)
                val format = objInfo.formatCode.toInt() and 0xFFFF

                // Skip RAW files if not wanted
                if (!downloadRaw) {
                    // These are treated as the RAW format codes; any other code, including unknown
                    // ones, is downloaded.
                    val isRaw = format == CanonConstants.FormatCode.CR2 ||
                                format == CanonConstants.FormatCode.CR3 ||
                                format == CanonConstants.FormatCode.CRW
                    if (isRaw) {
                        Log.d(TAG, "Skipping RAW file: ${objInfo.fileName}")
                        continue
                    }
                }

                // Download the object with retry logic
                val outputFile = resolveOutputFile(outputDir, objInfo.fileName)
                if (outputFile == null) {
                    Log.w(TAG, "Skipping object with unusable file name: ${objInfo.fileName}")
                    continue
                }
                var lastGetObjectException: Exception? = null
                val maxRetries = 3

                for (attempt in 1..maxRetries) {
                    try {
                        // A new callback on every try, so a failed partial write does not add to
                        // the next attempt.
                        val callback = FileDataCallback(outputFile)
                        try {
                            session.getObject(handle, callback)
                        } catch (t: Throwable) {
                            // The callback is closed on any Throwable so the file handle is not
                            // leaked; the throw then reaches the retry catch, which only catches
                            // Exception.
                            callback.close()
                            throw t
                        }
                        callback.close()

                        downloadedFiles.add(outputFile)
                        Log.i(TAG, "Downloaded: ${objInfo.fileName}${if (attempt > 1) " (attempt $attempt)" else ""}")
                        lastGetObjectException = null
                        break
                    } catch (e: Exception) {
                        lastGetObjectException = e
                        Log.w(TAG, "Download attempt $attempt failed: ${e.message}")
                        if (attempt < maxRetries) {
                            // Linear backoff: 500ms, 1000ms
                            Thread.sleep(500L * attempt)
                        }
                    }
                }

                if (lastGetObjectException != null) {
                    Log.e(TAG, "Failed to download ${objInfo.fileName} after $maxRetries attempts", lastGetObjectException)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Failed to process handle 0x${handle.toString(16)}", e)
            }
        }

        return downloadedFiles
    }

    /**
     * Resolve a camera-supplied file name to a file inside the output directory.
     * Returns null if the name is empty or would resolve outside the directory.
     */
    private fun resolveOutputFile(outputDir: File, fileName: String?): File? {
        if (fileName.isNullOrEmpty()) return null
        // Both paths are canonicalized before the prefix check, so "../x" or a symlink that leads
        // out of the output directory is rejected.
        val base = outputDir.canonicalFile
        val target = File(base, fileName).canonicalFile
        // The target must not equal the base directory itself; a name like "." would otherwise
        // resolve to the directory and be opened as a file.
        if (target == base || !target.toPath().startsWith(base.toPath())) return null
        return target
    }

    /**
     * Read little-endian integer from byte array.
     */
    private fun readIntLE(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or
               ((data[offset + 1].toInt() and 0xFF) shl 8) or
               ((data[offset + 2].toInt() and 0xFF) shl 16) or
               ((data[offset + 3].toInt() and 0xFF) shl 24)
    }

    /**
     * Read little-endian short from byte array.
     */
    private fun readShortLE(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or
               ((data[offset + 1].toInt() and 0xFF) shl 8)
    }

    /**
     * Send a keep-alive command if enough time has passed since the last one.
     */
    private fun sendKeepAliveIfNeeded(session: PtpSession) {
        val now = System.currentTimeMillis()
        // The 8000 ms interval is counted from the last success or from connect.
        if (now - lastKeepAliveTime >= keepAliveIntervalMs) {
            try {
                session.simpleRequest(0x911D.toShort(), null)
                // The timestamp is set only on success, so a failed keep-alive is tried again on
                // the next poll instead of 8 s later.
                lastKeepAliveTime = now
                Log.v(TAG, "Keep-alive sent")
            } catch (e: Exception) {
                Log.w(TAG, "Keep-alive failed: ${e.message}")
                // Don't update time so we retry on next operation
            }
        }
    }

    // Store last parsed ImageFormat for quality reading
    private var lastParsedImageFormat: ParsedImageFormat? = null

    // Data class for parsed ImageFormat from event
    data class ParsedImageFormat(
        val hasRaw: Boolean,
        val hasJpeg: Boolean,
        val rawType: Int?,
        val jpegSize: Int?,
        val jpegCompression: Int?,
        val condensedValue: Int  // The condensed 0xnnnn representation
    )

    /**
     * Read device properties from Canon events.
     * Property values are sent via property-changed events (0xC189) with the value after the property code.
     * Polling stops early once IMAGE_QUALITY has been found.
     */
    private fun readPropertiesFromEvents(session: PtpSession): MutableMap<Int, Int> {
        val properties = mutableMapOf<Int, Int>()

        // Get the IMAGE_QUALITY property code from JSON (with fallback)
        val imageQualityCode = propertyResolver.imageFormat ?: CanonConstants.Property.IMAGE_QUALITY

        // Poll a few times to accumulate events
        var iteration = 0
        val maxIterations = 15

        Log.d(TAG, "Reading properties from Canon events...")

        while (iteration < maxIterations) {
            Thread.sleep(100)  // Give camera time to send events

            try {
                val events = session.canon_checkEvents()
                for (event in events) {
                    val buffer = event.buffer
                    if (buffer.size < 8) continue

                    val eventCode = readShortLE(buffer, 4)

                    if (eventCode == CanonConstants.EventType.PROPERTY_CHANGED) {
                        // With 8 to 11 bytes there is no property code, so 0 is used; both
                        // branches below then skip the event.
                        val propCode = if (buffer.size >= 12) readIntLE(buffer, 8) else 0
                        Log.v(TAG, "Property event: code=0x${propCode.toString(16)}, size=${buffer.size}, bytes=${buffer.take(minOf(48, buffer.size)).joinToString(" ", transform = HexByteFormatter)}")

                        if (buffer.size >= 16 && propCode != 0) {
                            // Canon EOS property event format:
                            //   [0-3]: length
                            //   [4-7]: type (0xC189)
                            //   [8-11]: property code
                            //   [12+]: property value (variable size depending on property type)

                            // For IMAGE_QUALITY, we need to parse the full ImageFormat struct
                            // (n=1 or n=2 entries)
                            if (propCode == imageQualityCode && buffer.size >= 32) {
                                // Called with offset 12 because the value follows length, type and
                                // property code, four bytes each.
                                val parsed = parseCanonEosImageFormat(buffer, 12)
                                if (parsed != null) {
                                    lastParsedImageFormat = parsed
                                    properties[propCode] = parsed.condensedValue
                                    Log.d(TAG, "Event property 0x${propCode.toString(16)} = ImageFormat parsed: hasRaw=${parsed.hasRaw}, hasJpeg=${parsed.hasJpeg}, condensed=0x${parsed.condensedValue.toString(16)}")
                                    continue
                                } else {
                                    // Fall back to reading as simple value if parse fails
                                    val value = readIntLE(buffer, 12)
                                    properties[propCode] = value
                                    Log.w(TAG, "ImageFormat parse failed, using raw value: 0x${value.toString(16)}")
                                    continue
                                }
                            }

                            // For other properties, read 4-byte value at offset 12
                            val value = readIntLE(buffer, 12)
                            // Only a value of zero counts as invalid here.
                            val invalidValue = value == 0

                            // Zero values are only kept for a few known properties, among them
                            // shooting mode and ISO, where zero is a setting (ISO 0 is Auto)
                            if (!invalidValue || propCode in listOf(
                                    CanonConstants.Property.IMAGE_QUALITY,
                                    CanonConstants.Property.AVAILABLE_SHOTS,
                                    CanonConstants.Property.EOS_BATTERY_POWER,
                                    CanonConstants.Property.FOCUS_MODE,
                                    CanonConstants.Property.SHOOTING_MODE,
                                    CanonConstants.Property.ISO_SPEED
                                )) {
                                properties[propCode] = value
                                Log.d(TAG, "Event property 0x${propCode.toString(16)} = 0x${value.toString(16)} (offset 12)")
                            }
                        } else if (buffer.size >= 12 && propCode != 0) {
                            Log.d(TAG, "Property event for 0x${propCode.toString(16)} (size=${buffer.size}, no value)")
                        }
                    }
                }

                // If we found IMAGE_QUALITY, we can stop polling
                if (properties.containsKey(imageQualityCode)) {
                    Log.d(TAG, "Found IMAGE_QUALITY in events after ${(iteration + 1) * 100}ms")
                    // IMAGE_QUALITY is the only property whose arrival stops polling early; the
                    // others may still be missing.
                    return properties
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error polling events at iteration $iteration", e)
            }

            iteration++
        }

        Log.d(TAG, "Event polling complete. Found ${properties.size} properties")
        return properties
    }

    /**
     * Read a property directly from the camera.
     * Returns null if the read fails or returns too little data.
     */
    private fun readProperty(session: PtpSession, propCode: Int): Int? {
        return try {
            val buffer = session.getDevicePropValue(propCode.toShort())
            when {
                buffer == null -> null
                // Four or more bytes are read as a little-endian Int; two or three as an unsigned
                // 16-bit value; less data counts as no value.
                buffer.bufferSize >= 4 -> buffer.getIntL(0)
                buffer.bufferSize >= 2 -> buffer.getShortL(0).toInt() and 0xFFFF
                else -> null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read property 0x${propCode.toString(16)}", e)
            null
        }
    }

    private fun readShootingMode(session: PtpSession): ShootingMode {
        // AUTO_EXPOSURE_MODE property (0xD105)
        val value = readProperty(session, CanonConstants.Property.SHOOTING_MODE)
        value?.let {
            return CanonPropertyMapper.mapShootingMode(it).first
        }
        return ShootingMode.Unknown
    }

    private fun readShootingModeDisplay(session: PtpSession): String {
        // AUTO_EXPOSURE_MODE property (0xD105)
        val value = readProperty(session, CanonConstants.Property.SHOOTING_MODE)
        value?.let {
            // Use JSON for display string, with fallback to hardcoded mapper
            val jsonDisplay = valueMapper.getAutoExposureModeLabel(it)
            if (jsonDisplay != null) {
                return jsonDisplay
            }
            return CanonPropertyMapper.mapShootingMode(it).second
        }
        return "Unknown"
    }

    private fun readIso(session: PtpSession): Int? {
        // ISO_SPEED property (0xD103) returns index values which need conversion
        val value = readProperty(session, CanonConstants.Property.ISO_SPEED)
        value?.let {
            // Use JSON for numeric value, with fallback to hardcoded mapper
            val jsonValue = valueMapper.getIsoValue(it)
            if (jsonValue != null) {
                return jsonValue
            }
            return CanonPropertyMapper.mapIso(it).first
        }
        return null
    }

    private fun readIsoDisplay(session: PtpSession): String {
        // ISO_SPEED property (0xD103) returns index values which need conversion
        val value = readProperty(session, CanonConstants.Property.ISO_SPEED)
        value?.let {
            // Use JSON for display string, with fallback to hardcoded mapper
            val jsonDisplay = valueMapper.getIsoLabel(it)
            if (jsonDisplay != null) {
                return jsonDisplay
            }
            return CanonPropertyMapper.mapIso(it).second
        }
        return "Unknown"
    }

    private fun readShutterSpeed(session: PtpSession): Long? {
        // TV (Time Value) property 0xD102
        val rawValue = readProperty(session, CanonConstants.Property.SHUTTER_SPEED)
        rawValue?.let {
            // Use JSON for numeric value, with fallback to hardcoded mapper
            val seconds = valueMapper.getShutterSpeedSeconds(it)
            if (seconds != null) {
                // Seconds become microseconds; 1/250 s gives 4000.
                return (seconds * 1_000_000).toLong()
            }
            return CanonPropertyMapper.mapShutterSpeed(it).first
        }
        return null
    }

    private fun readShutterSpeedDisplay(session: PtpSession): String {
        // TV (Time Value) property 0xD102
        val value = readProperty(session, CanonConstants.Property.SHUTTER_SPEED)
        value?.let {
            // Use JSON for display string, with fallback to hardcoded mapper
            val jsonDisplay = valueMapper.getShutterSpeedLabel(it)
            if (jsonDisplay != null) {
                return jsonDisplay
            }
            return CanonPropertyMapper.mapShutterSpeed(it).second
        }
        return "Unknown"
    }

    private fun readAperture(session: PtpSession): Int? {
        // AV (Aperture Value) property 0xD101
        val rawValue = readProperty(session, CanonConstants.Property.APERTURE)
        rawValue?.let {
            // Use JSON for numeric value, with fallback to hardcoded mapper
            // Return as aperture * 100 (e.g., 280 = f/2.8)
            val apertureValue = valueMapper.getApertureValue(it)
            if (apertureValue != null) {
                // Aperture is scaled by 100 and truncated; 5.6 gives 560.
                return (apertureValue * 100).toInt()
            }
            return CanonPropertyMapper.mapAperture(it).first
        }
        return null
    }

    private fun readApertureDisplay(session: PtpSession): String {
        // AV (Aperture Value) property 0xD101
        val value = readProperty(session, CanonConstants.Property.APERTURE)
        value?.let {
            // Use JSON for display string, with fallback to hardcoded mapper
            val jsonDisplay = valueMapper.getApertureLabel(it)
            if (jsonDisplay != null) {
                return jsonDisplay
            }
            return CanonPropertyMapper.mapAperture(it).second
        }
        return "Unknown"
    }

    private fun readRawEnabled(session: PtpSession): Boolean? {
        val value = readProperty(session, CanonConstants.Property.IMAGE_QUALITY)
        value?.let {
            return CanonPropertyMapper.mapImageQuality(it).first
        }
        return null
    }

    private fun readJpegEnabled(session: PtpSession): Boolean? {
        val value = readProperty(session, CanonConstants.Property.IMAGE_QUALITY)
        value?.let {
            return CanonPropertyMapper.mapImageQuality(it).second
        }
        return null
    }

    private fun readJpegQuality(session: PtpSession): JpegQuality {
        val value = readProperty(session, CanonConstants.Property.IMAGE_QUALITY)
        value?.let {
            return CanonPropertyMapper.mapImageQuality(it).third
        }
        return JpegQuality.Unknown
    }

    private fun readJpegQualityDisplay(session: PtpSession): String {
        val value = readProperty(session, CanonConstants.Property.IMAGE_QUALITY)
        value?.let {
            val (hasRaw, _, quality) = CanonPropertyMapper.mapImageQuality(it)
            return CanonPropertyMapper.mapJpegQualityDisplay(quality, hasRaw)
        }
        return "Unknown"
    }

    private fun readWhiteBalance(session: PtpSession): WhiteBalance {
        val value = readProperty(session, CanonConstants.Property.WHITE_BALANCE)
        value?.let {
            return CanonPropertyMapper.mapWhiteBalance(it).first
        }
        return WhiteBalance.Unknown
    }

    private fun readWhiteBalanceDisplay(session: PtpSession): String {
        // WHITE_BALANCE property (0xD109)
        val value = readProperty(session, CanonConstants.Property.WHITE_BALANCE)
        value?.let {
            // Use JSON for display string, with fallback to hardcoded mapper
            val jsonDisplay = valueMapper.getWhiteBalanceLabel(it)
            if (jsonDisplay != null) {
                return jsonDisplay
            }
            return CanonPropertyMapper.mapWhiteBalance(it).second
        }
        return "Unknown"
    }

    private fun readEvCompensation(session: PtpSession): Int? {
        val value = readProperty(session, CanonConstants.Property.EXPOSURE_COMPENSATION)
        value?.let {
            return CanonPropertyMapper.mapEvCompensation(it).first
        }
        return null
    }

    private fun readEvCompensationDisplay(session: PtpSession): String {
        val value = readProperty(session, CanonConstants.Property.EXPOSURE_COMPENSATION)
        value?.let {
            return CanonPropertyMapper.mapEvCompensation(it).second
        }
        return "0"
    }

    private fun readFocusMode(session: PtpSession): FocusMode {
        val value = readProperty(session, CanonConstants.Property.FOCUS_MODE)
        value?.let {
            return CanonPropertyMapper.mapFocusMode(it).first
        }
        return FocusMode.Unknown
    }

    private fun readFocusModeDisplay(session: PtpSession): String {
        // FOCUS_MODE property (0xD108)
        val value = readProperty(session, CanonConstants.Property.FOCUS_MODE)
        value?.let {
            // Use JSON for display string, with fallback to hardcoded mapper
            val mapping = valueMapper.map("focusMode", it)
            val jsonDisplay = mapping?.label
            if (jsonDisplay != null) {
                return jsonDisplay
            }
            return CanonPropertyMapper.mapFocusMode(it).second
        }
        return "Unknown"
    }

    private fun readBatteryLevel(session: PtpSession): Int? {
        val batteryCode = propertyResolver.batteryPower ?: CanonConstants.Property.EOS_BATTERY_POWER
        val value = readProperty(session, batteryCode)
        value?.let {
            // Use JSON for percentage, with fallback to hardcoded mapper
            val percent = valueMapper.getBatteryPercent(it)
            if (percent != null) {
                return percent
            }
            return CanonPropertyMapper.mapBatteryLevel(it).first
        }
        return null
    }

    private fun readBatteryDisplay(session: PtpSession): String {
        val batteryCode = propertyResolver.batteryPower ?: CanonConstants.Property.EOS_BATTERY_POWER
        val value = readProperty(session, batteryCode)
        value?.let {
            // Use JSON for display string, with fallback to hardcoded mapper
            val jsonDisplay = valueMapper.getBatteryLabel(it)
            if (jsonDisplay != null) {
                return jsonDisplay
            }
            return CanonPropertyMapper.mapBatteryLevel(it).third
        }
        return "Unknown"
    }

    private fun readIsOnAcPower(session: PtpSession): Boolean? {
        val batteryCode = propertyResolver.batteryPower ?: CanonConstants.Property.EOS_BATTERY_POWER
        val value = readProperty(session, batteryCode)
        value?.let {
            return CanonPropertyMapper.mapBatteryLevel(it).second
        }
        return null
    }

    private fun readAvailableShots(session: PtpSession): Int? {
        // AVAILABLE_SHOTS property (0xD11B) returns a simple integer value
        val value = readProperty(session, CanonConstants.Property.AVAILABLE_SHOTS)
        value?.let {
            Log.d(TAG, "AVAILABLE_SHOTS raw value: $it")
            return it
        }
        return null
    }

    /**
     * Parse Canon EOS ImageFormat property.
     *
     * Layout of the ImageFormat value:
     *   - Offset 0: uint32 entry count (1 or 2)
     *   - Each entry (16 bytes):
     *     - uint32 entry size (always 0x10)
     *     - uint32 type: 1=JPEG, 6=RAW
     *     - uint32 size: 0=L, 1=M, 2=S, 13-15=S1-S3
     *     - int32 compression: 3=Fine
     *
     * @param data The raw event data buffer
     * @param valueOffset Offset to start reading the ImageFormat value (typically 12)
     * @return Parsed ImageFormat info, or null if parsing fails
     */
    private fun parseCanonEosImageFormat(data: ByteArray, valueOffset: Int): ParsedImageFormat? {
        // count(4) + one entry(16) = 20 bytes minimum
        if (data.size < valueOffset + 20) {
            Log.w(TAG, "ImageFormat data too short: ${data.size} bytes, need at least ${valueOffset + 20}")
            return null
        }

        // Read n (number of entries)
        val n = readIntLE(data, valueOffset)

        // Sanity check n
        if (n != 1 && n != 2) {
            Log.w(TAG, "ImageFormat invalid entry count: $n (expected 1 or 2)")
            return null
        }

        // Read first entry size (should be 0x00000010)
        val itemSize = readIntLE(data, valueOffset + 4)
        if (itemSize != 0x10) {
            Log.w(TAG, "ImageFormat invalid entry size: 0x${itemSize.toString(16)} (expected 0x10)")
            return null
        }

        // Read first entry: type(4), size(4), compression(4)
        val type1 = readIntLE(data, valueOffset + 8)
        val size1 = readIntLE(data, valueOffset + 12)
        val compression1 = readIntLE(data, valueOffset + 16)

        var type2 = 0
        var size2 = 0
        var compression2 = 0

        // Read second entry if present
        if (n == 2) {
            // Two entries need 4 + 16 + 16 = 36 bytes from the value offset.
            if (data.size < valueOffset + 36) {
                Log.w(TAG, "ImageFormat data too short for 2 entries: ${data.size} bytes, need ${valueOffset + 36}")
                return null
            }

            // Verify second entry header
            val itemSize2 = readIntLE(data, valueOffset + 20)
            if (itemSize2 != 0x10) {
                Log.w(TAG, "ImageFormat invalid entry 2 size: 0x${itemSize2.toString(16)}")
                return null
            }

            type2 = readIntLE(data, valueOffset + 24)
            size2 = readIntLE(data, valueOffset + 28)
            compression2 = readIntLE(data, valueOffset + 32)
        }

        // Interpret the entries
        val isRaw1 = type1 == 6
        val isJpeg1 = type1 == 1
        val isRaw2 = n == 2 && type2 == 6
        val isJpeg2 = n == 2 && type2 == 1

        val hasRaw = isRaw1 || isRaw2
        val hasJpeg = isJpeg1 || isJpeg2

        // Get JPEG size constant - may be null if no JPEG
        val jpegSize = when {
            // When both entries are JPEG, the first one wins for size and compression.
            isJpeg1 -> size1
            isJpeg2 -> size2
            else -> null
        }

        // Get JPEG compression - may be null if no JPEG
        val jpegCompression = when {
            isJpeg1 -> compression1
            isJpeg2 -> compression2
            else -> null
        }

        // Calculate condensed value: 0xnnnn where high byte = first entry, low byte = second entry (FF if n==1)
        val nn1 = encodeEntryByte(size1, type1, compression1)
        val nn2 = if (n == 2) encodeEntryByte(size2, type2, compression2) else 0xFF
        // First entry in the high byte, second in the low byte; a single JPEG L Fine entry (size
        // 0, type 1, compression 3) yields 0x03FF.
        val condensedValue = (nn1 shl 8) or nn2

        Log.d(TAG, "Parsed ImageFormat: n=$n, t1=$type1, s1=$size1, c1=$compression1" +
            (if (n == 2) ", t2=$type2, s2=$size2, c2=$compression2" else "") +
            " -> hasRaw=$hasRaw, hasJpeg=$hasJpeg, jpegSize=$jpegSize, condensed=0x${condensedValue.toString(16)}")

        return ParsedImageFormat(
            hasRaw = hasRaw,
            hasJpeg = hasJpeg,
            rawType = if (hasRaw) 6 else null,
            jpegSize = jpegSize,
            jpegCompression = jpegCompression,
            condensedValue = condensedValue
        )
    }

    /**
     * Encode an ImageFormat entry as one byte for the condensed representation.
     *
     * Byte format: ssss rccc
     *   ssss = size (sizes 13 and above are reduced by one)
     *   r    = 1 if RAW (type 6), 0 otherwise
     *   ccc  = low 3 bits of compression
     */
    private fun encodeEntryByte(size: Int, type: Int, compression: Int): Int {
        // Normalize size: sizes 13 and above are reduced by one
        val normalizedSize = if (size >= 13) size - 1 else size

        // r bit: 1 if RAW, 0 if JPEG
        val r = if (type == 6) 0x8 else 0x0  // type 6 = RAW

        // ccc bits
        val ccc = compression and 0x7

        // Worked example: size 14, type 6, compression 3 gives normalized size 13, so (13 shl 4)
        // or 0x8 or 3 = 0xDB.
        return ((normalizedSize and 0xF) shl 4) or r or ccc
    }

    /**
     * Send RemoteReleaseOn/Off commands to trigger capture.
     * Used by cameras that support RemoteRelease.
     */
    private fun captureWithRemoteRelease(session: PtpSession) {
        // Send RemoteReleaseOn (0x9128) - half press
        // First parameter 1 is half-press and 2 is full-press; the 100 ms pause lets focus start
        // before the full press.
        session.simpleRequest(0x9128.toShort(), intArrayOf(1, 0))
        Log.d(TAG, "RemoteRelease: half-press sent")
        Thread.sleep(100)

        // Full press
        session.simpleRequest(0x9128.toShort(), intArrayOf(2, 0))
        Log.d(TAG, "RemoteRelease: full-press sent")

        // Release shutter (RemoteReleaseOff, 0x9129)
        session.simpleRequest(0x9129.toShort(), intArrayOf(2))
        Log.d(TAG, "RemoteRelease: full-release sent")

        // Release focus
        session.simpleRequest(0x9129.toShort(), intArrayOf(1))
        Log.d(TAG, "RemoteRelease: half-release sent")

        Log.d(TAG, "Capture triggered (RemoteRelease)")
    }

    /**
     * Send Canon_Capture command to trigger capture.
     * Used for Canon cameras that don't support RemoteRelease.
     */
    private fun captureWithCanonCapture(session: PtpSession) {
        // Canon_Capture: 0x910F, no parameters
        session.simpleRequest(0x910F.toShort(), null)
        Log.d(TAG, "Capture triggered (Canon_Capture)")
    }

    private fun isValidPhotoHandle(handle: Int): Boolean {
        // PTP handles are unsigned 32-bit, so the signed Int is widened with a mask; without it,
        // handles at or above 0x80000000 would compare as negative.
        val handleLong = handle.toLong() and 0xFFFFFFFFL
        // Values below 0x100 are treated as non-handles; status and flag payloads in the same
        // event slot are small numbers.
        if (handleLong < 0x100) return false
        val vendorLow = (handleLong and 0xFFFF).toInt()
        // A low half in 0xD000..0xDFFF looks like a device property code, not an object handle, so
        // such values are rejected.
        if (vendorLow in 0xD000..0xDFFF) return false
        return true
    }
}
