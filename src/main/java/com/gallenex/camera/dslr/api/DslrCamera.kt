/*
 * Contract for a USB DSLR camera: connection state and parameters are exposed as StateFlows, while
 * capture, parameter reads and disconnect suspend, and the reads and capture report failure
 * through Result.
 */
package com.gallenex.camera.dslr.api

import android.hardware.usb.UsbDevice
import java.io.File
import java.io.FileNotFoundException
import kotlin.Result
import kotlinx.coroutines.flow.StateFlow

interface DslrCamera {
    val connectionState: StateFlow<ConnectionState>
    val parameters: StateFlow<CameraParameters?>

    fun start()
    fun stop()
    fun requestPermission()
    fun setUsbPermissionGranter(granter: (UsbDevice) -> Boolean)

    /**
     * Besides returning a failed Result, capture is declared to throw FileNotFoundException, so
     * Java callers must handle that checked exception.
     */
    @Throws(FileNotFoundException::class)
    suspend fun capture(
        outputDir: File,
        downloadRaw: Boolean = false,
        onPhaseChange: ((String) -> Unit)? = null,
    ): Result<CaptureResult>
    suspend fun readParameters(): Result<CameraParameters>
    suspend fun readEssentialParameters(): Result<CameraParameters>
    suspend fun disconnect()
}
