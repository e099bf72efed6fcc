package com.gallenex.camera.dslr.vendor

import com.gallenex.camera.dslr.api.CameraInfo
import com.gallenex.camera.dslr.compat.model.Quirk
import java.io.File

/**
 * Interface for vendor-specific camera implementations.
 * Each vendor (Canon, Nikon, Sony, etc.) implements this interface
 * to provide camera-specific command sequences.
 */
interface VendorStrategy {
    /** Vendor ID for this strategy */
    val vendorId: Int

    /** Human-readable vendor name */
    val vendorName: String

    /** Whether the camera is currently connected */
    fun isConnected(): Boolean

    /**
     * Initialize connection to the camera.
     * @param quirks Set of quirks that apply to this camera
     * @return Result with the connected camera's info or error
     */
    fun connect(quirks: Set<Quirk>): Result<CameraInfo>

    /**
     * Disconnect from the camera and clean up resources.
     */
    fun disconnect()

    /**
     * Read essential parameters from the camera.
     * This is the minimal set needed for UI display.
     */
    fun readEssentialParameters(): Result<DslrParameterState>

    /**
     * Read all available parameters from the camera.
     * This includes all capabilities and current values.
     */
    fun readParameters(): Result<DslrParameterState>

    /**
     * Capture an image and download it to the specified directory.
     * Some cameras may save to card first then download.
     *
     * @param outputDir Directory to save captured files
     * @param downloadRaw Whether to download RAW files (false = JPEG only)
     * @param onPhaseChange Optional callback for capture phase transitions.
     *   Pass `null` to disable phase reporting.
     * @return A successful [Result] with the [CaptureOutput] holding the downloaded
     *   JPEG and, when requested and the image was paired, the RAW file, and the camera-side
     *   [CaptureOutput.objectHandle], or a failed [Result] with the error.
     */
    fun captureAndDownload(
        outputDir: File,
        downloadRaw: Boolean,
        onPhaseChange: ((String) -> Unit)? = null,
    ): Result<CaptureOutput>

    /**
     * Delete objects from the camera storage.
     * @param handles List of object handles to delete
     * @return Result indicating success or failure with error message
     */
    fun deleteObjects(handles: List<Int>): Result<Unit>

    /**
     * Delete single object from camera storage.
     * @param handle Object handle to delete
     * @return Result indicating success or failure with error message
     */
    fun deleteObject(handle: Int): Result<Unit>
}
