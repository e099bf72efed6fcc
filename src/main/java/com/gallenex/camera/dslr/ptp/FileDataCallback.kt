/*
 * Writes the data packets of one PTP transfer into a file. The first packet opens the file,
 * creating its parent directories, and records the total size. Each packet then appends its slice
 * and raises the running byte count. A log line appears each time the count crosses into a new 10%
 * step. The caller must call close() after the last packet, and a failed write closes the stream
 * before the error is passed on.
 */
package com.gallenex.camera.dslr.ptp

import android.util.Log
import com.rupiapps.ptp.datacallbacks.DataCallback
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

/**
 * DataCallback implementation that writes received data to a file.
 */
class FileDataCallback(
    private val destinationFile: File
) : DataCallback, Closeable {

    companion object {
        private const val TAG = "FileDataCallback"
    }

    /**
     * Null means not yet opened or already closed. While it is null, the next packet opens the
     * file afresh.
     */
    private var outputStream: FileOutputStream? = null
    private var bytesWritten = 0L
    private var totalSize = 0L
    /**
     * Starts at -1 so that the first packet, in bucket 0, is always logged.
     */
    private var lastProgressLog = -1

    override fun receivedDataPacket(
        transactionid: Int,
        totaldatasize: Long,
        cumulateddatasize: Long,
        data: ByteArray,
        offset: Int,
        length: Int
    ) {
        try {
            // Initialize on first packet
            if (outputStream == null) {
                // Only the first packet sets the total. If it is zero or negative, progress
                // logging is skipped entirely.
                totalSize = totaldatasize
                Log.d(TAG, "Starting download: ${totaldatasize} bytes -> ${destinationFile.name}")

                // Create parent directories if needed
                destinationFile.parentFile?.mkdirs()
                outputStream = FileOutputStream(destinationFile)
            }

            // Write data
            outputStream?.write(data, offset, length)
            bytesWritten += length

            // Log progress (every 10%)
            if (totalSize > 0) {
                // Multiplying before dividing keeps integer precision. For example, 2,500,000 of
                // 10,000,000 bytes gives 25%, which is bucket 2, logged once.
                val progress = (bytesWritten * 100 / totalSize).toInt()
                val progressBucket = progress / 10
                if (progressBucket > lastProgressLog) {
                    lastProgressLog = progressBucket
                    Log.d(TAG, "Download progress: $progress% ($bytesWritten / $totalSize bytes)")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error writing data to file", e)
            // The stream is closed before rethrowing so the file handle is not left open. Note
            // that close() still logs its completion message.
            close()
            throw e
        }
    }

    /**
     * Close the file and release resources.
     * Call this when the download is complete.
     */
    override fun close() {
        try {
            outputStream?.close()
            outputStream = null
            Log.d(TAG, "Download complete: $bytesWritten bytes written to ${destinationFile.name}")
        } catch (e: Exception) {
            Log.e(TAG, "Error closing file", e)
        }
    }

    /**
     * Get the number of bytes written so far.
     */
    fun getBytesWritten(): Long = bytesWritten
}
