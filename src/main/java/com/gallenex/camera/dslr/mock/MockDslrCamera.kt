/*
 * Simulates a DSLR camera behind the DslrCamera interface, so callers can exercise connection,
 * parameter reading and capture without hardware; every behaviour comes from the MockConfig passed
 * in. Two state flows carry the visible state. connectionState moves from Disconnected to
 * Connected either after the configured delay once start() runs, or at once on
 * requestPermission(). parameters is filled with the configured parameters on each connection and
 * cleared by stop() or disconnect(). readParameters() and capture() refuse unless the state is
 * Connected, then return a configured error if set, otherwise wait and succeed.
 */
package com.gallenex.camera.dslr.mock

import android.hardware.usb.UsbDevice
import com.gallenex.camera.dslr.api.CameraInfo
import com.gallenex.camera.dslr.api.CameraParameters
import com.gallenex.camera.dslr.api.CaptureMetadata
import com.gallenex.camera.dslr.api.CaptureResult
import com.gallenex.camera.dslr.api.ConnectionState
import com.gallenex.camera.dslr.api.DslrCamera
import com.gallenex.camera.dslr.api.DslrError
import com.gallenex.camera.dslr.api.MockConfig
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Mock implementation of DslrCamera for testing.
 * 
 * This implementation simulates camera behavior including:
 * - Connection lifecycle
 * - Parameter reading
 * - Capture simulation with configurable delays
 * - Error injection for testing error handling
 */
class MockDslrCamera(
    private val config: MockConfig
) : DslrCamera {

    /**
     * Only this class writes the backing flow; outside readers get the read-only view below.
     */
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val connectionState: StateFlow<ConnectionState> = _connectionState

    /**
     * Null means no parameters are known, which holds before any connection and after stop() or
     * disconnect().
     */
    private val _parameters = MutableStateFlow<CameraParameters?>(null)
    override val parameters: StateFlow<CameraParameters?> = _parameters

    /**
     * Shared by all captures of this instance, so file names and object handles do not repeat;
     * incrementAndGet makes the first capture number 1.
     */
    private val captureCounter = AtomicInteger(0)
    /**
     * SupervisorJob keeps a failing child from cancelling the scope; the only work launched here
     * is the delayed connection.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Read again by the delayed connection coroutine, so a stop() during the delay keeps the state
     * from turning Connected.
     */
    private var isStarted = false

    private val mockCameraInfo = CameraInfo(
        vendorId = 0x04A9,  // Canon
        productId = 0x0001,
        manufacturer = "Mock",
        model = config.modelName,
        serialNumber = "MOCK123456"
    )

    override fun start() {
        isStarted = true
        // Must follow setting isStarted, because simulateConnection returns early while it is
        // false.
        simulateConnection()
    }

    override fun stop() {
        isStarted = false
        _connectionState.value = ConnectionState.Disconnected
        _parameters.value = null
        // Also cancels a delayed connection that has not fired yet.
        scope.cancel()
    }

    override fun requestPermission() {
        // Mock immediately grants permission and connects
        _connectionState.value = ConnectionState.Connected(mockCameraInfo)
        _parameters.value = config.simulatedParameters
    }

    override suspend fun readParameters(): Result<CameraParameters> {
        // Checked before the configured error, so a missing connection is reported even when an
        // error is configured.
        if (_connectionState.value !is ConnectionState.Connected) {
            return Result.failure(DslrError.NotConnected())
        }

        // A configured error is returned straight away, skipping the delay.
        config.simulateParameterError?.let {
            return Result.failure(it)
        }

        // Simulate small delay for reading
        delay(100)

        // Republished so observers of parameters see the result of the latest read.
        _parameters.value = config.simulatedParameters
        return Result.success(config.simulatedParameters)
    }

    override suspend fun readEssentialParameters(): Result<CameraParameters> {
        // Mock returns the same parameters as readParameters()
        return readParameters()
    }

    override suspend fun capture(
        outputDir: File,
        downloadRaw: Boolean,
        onPhaseChange: ((String) -> Unit)?
    ): Result<CaptureResult> {
        if (_connectionState.value !is ConnectionState.Connected) {
            return Result.failure(DslrError.NotConnected())
        }

        config.simulateCaptureError?.let {
            return Result.failure(it)
        }

        // Simulate capture delay
        delay(config.captureDelayMs)

        // Notify that capture is done and transfer is starting
        onPhaseChange?.invoke("transferring")

        // Create mock image files
        outputDir.mkdirs()
        // Taken only after the connection and error checks pass, so refused captures use no
        // number; two successful captures give MOCK_1.JPG, then MOCK_2.JPG.
        val counter = captureCounter.incrementAndGet()

        val jpegFile = File(outputDir, "MOCK_$counter.JPG")
        jpegFile.writeBytes(createMockJpegData())

        // The RAW file is written only when the caller asks and the configured rawEnabled is
        // exactly true; a null rawEnabled counts as off.
        val rawFile = if (downloadRaw && config.simulatedParameters.rawEnabled == true) {
            val rawFile = File(outputDir, "MOCK_$counter.CR2")
            rawFile.writeBytes(createMockRawData())
            rawFile
        } else {
            null
        }

        // objectHandle reuses the capture number, the size is read from the written file, and
        // width and height stay 6000 by 4000 whatever the parameters say.
        val metadata = CaptureMetadata(
            objectHandle = counter,
            originalFilename = jpegFile.name,
            capturedAtMs = System.currentTimeMillis(),
            fileSizeBytes = jpegFile.length(),
            width = 6000,
            height = 4000,
            parameters = config.simulatedParameters
        )

        // confirmDelete only waits 100 ms and reports success; it removes nothing from disk.
        val result = CaptureResult(
            jpegFile = jpegFile,
            rawFile = rawFile,
            metadata = metadata,
            confirmDelete = {
                delay(100)
                Result.success(Unit)
            }
        )

        return Result.success(result)
    }

    /**
     * Unlike stop(), this leaves isStarted and the scope alone, so a delayed connection still
     * pending can set Connected afterwards.
     */
    override suspend fun disconnect() {
        _connectionState.value = ConnectionState.Disconnected
        _parameters.value = null
    }

    private fun simulateConnection() {
        if (!isStarted) return
        scope.launch {
            delay(config.connectionDelayMs)
            // Checked again after the delay because stop() may have run in the meantime.
            if (isStarted) {
                _connectionState.value = ConnectionState.Connected(mockCameraInfo)
                _parameters.value = config.simulatedParameters
            }
        }
    }

    private fun createMockRawData(): ByteArray {
        // Minimal mock CR2 data
        return ByteArray(1024) { 0 }
    }

    private fun createMockJpegData(): ByteArray {
        // Minimal JPEG header for mock purposes
        return byteArrayOf(
            0xFF.toByte(), 0xD8.toByte(),  // SOI marker
            0xFF.toByte(), 0xE0.toByte(),  // APP0 marker
            0x00, 0x10,                     // Length
            0x4A, 0x46, 0x49, 0x46, 0x00,  // "JFIF\0"
            0x01, 0x01,                     // Version
            0x00,                           // Units
            0x00, 0x01,                     // X density
            0x00, 0x01,                     // Y density
            0x00, 0x00,                     // Thumbnail size
            0xFF.toByte(), 0xD9.toByte()   // EOI marker
        )
    }

    // The mock needs no USB permission handling
    override fun setUsbPermissionGranter(granter: (UsbDevice) -> Boolean) {}
}
