package com.gallenex.app.util

import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File

/**
 * Utilities for extracting metadata from captured images using EXIF data.
 */
object ExifUtils {

    private const val TAG = "ExifUtils"

    /**
     * Data class containing metadata extracted from an image.
     */
    data class ExifData(
        val iso: Int = 0,
        val shutterSpeed: String = "unknown",
        val aperture: String = "f/unknown",
        val whiteBalance: String = "unknown",
        val width: Int = 0,
        val height: Int = 0
    )

    /**
     * Extract EXIF metadata from a photo file.
     *
     * @param photoFile The captured photo
     * @return ExifData with extracted metadata, or null if extraction fails
     */
    fun extract(photoFile: File): ExifData? {
        return try {
            val exif = ExifInterface(photoFile.absolutePath)

            // A missing or non-integer ISO tag becomes 0, the same value ExifData uses when no ISO
            // is known.
            val iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)?.toIntOrNull() ?: 0
            val shutterSpeed = formatShutterSpeed(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME))
            // A missing tag becomes "f/unknown", which matches the ExifData default.
            val aperture = "f/${exif.getAttribute(ExifInterface.TAG_F_NUMBER) ?: "unknown"}"
            // 0 = auto, 1 = manual white balance
            val whiteBalance = when (exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1)) {
                0 -> "auto"
                1 -> "manual"
                else -> "unknown"
            }
            // Width and height fall back to 0 when the tags are absent, so callers must treat 0 as
            // unknown rather than as a real size.
            val width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
            val height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)

            ExifData(
                iso = iso,
                shutterSpeed = shutterSpeed,
                aperture = aperture,
                whiteBalance = whiteBalance,
                width = width,
                height = height
            )
        } catch (e: Exception) {
            // Any failure to open or parse the file returns null rather than an ExifData filled
            // with defaults.
            Log.e(TAG, "Failed to extract EXIF data from ${photoFile.name}", e)
            null
        }
    }

    /**
     * Format shutter speed from exposure time value.
     */
    private fun formatShutterSpeed(exposureTime: String?): String {
        if (exposureTime == null) return "unknown"
        return try {
            val value = exposureTime.toDouble()
            // Exposures under a second are shown as a fraction, e.g. 0.004 gives "1/250s". The
            // toInt truncation means 0.003 gives "1/333s", and 2.5 gives "2s".
            if (value < 1.0) "1/${(1 / value).toInt()}s" else "${value.toInt()}s"
        } catch (e: Exception) {
            "unknown"
        }
    }
}
