package com.gallenex.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Utilities for correcting image orientation based on EXIF metadata.
 *
 * This utility reads EXIF orientation tags and applies the necessary rotation transformation
 * to the image pixels, preserving a selected set of EXIF metadata (ISO, shutter speed, aperture, GPS, etc.).
 */
object ImageRotationUtils {
    private const val TAG = "ImageRotationUtils"
    /**
     * Re-encoding is lossy, so every rotation costs some quality at this level.
     */
    private const val JPEG_QUALITY = 95

    /**
     * EXIF tags to preserve during rotation.
     */
    private val EXIF_TAGS_TO_PRESERVE = arrayOf(
        ExifInterface.TAG_ISO_SPEED_RATINGS,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_APERTURE_VALUE,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_SOFTWARE,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF
    )

    /**
     * Rotate an image file based on its EXIF orientation tag.
     *
     * The method:
     * 1. Reads EXIF orientation tag
     * 2. Reads the EXIF tags to preserve
     * 3. Decodes the image file to a bitmap
     * 4. Applies rotation transformation and saves the rotated bitmap to the file
     * 5. Writes back the preserved EXIF tags
     * 6. Updates EXIF orientation tag to normal (1)
     *
     * @param photoFile The image file to rotate
     * @return true if rotation was applied, false if no rotation needed or operation failed
     */
    fun rotateImageIfNeeded(photoFile: File): Boolean {
        try {
            // Read EXIF orientation
            val exif = ExifInterface(photoFile.absolutePath)
            // A file with no orientation tag reads as normal and is left untouched.
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            Log.d(TAG, "EXIF orientation for ${photoFile.name}: $orientation")

            // Determine rotation angle
            val rotationDegrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                // Returning before the decode avoids rewriting the JPEG, and so avoids losing
                // quality, when no rotation is needed.
                ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_UNDEFINED -> {
                    Log.d(TAG, "No rotation needed for ${photoFile.name} (EXIF normal/undefined)")
                    return false
                }
                else -> {
                    // Mirrored and transposed orientations land here, so those files keep their
                    // original orientation tag and pixels.
                    Log.d(TAG, "Unsupported EXIF orientation: $orientation")
                    return false
                }
            }

            Log.d(TAG, "Rotating ${photoFile.name} by ${rotationDegrees}° (EXIF-based)")

            // Read EXIF tags before rotation
            val exifTags = readExifTags(photoFile)

            // Decode bitmap
            val bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
            if (bitmap == null) {
                Log.e(TAG, "Failed to decode bitmap from ${photoFile.absolutePath}")
                return false
            }

            // Apply rotation
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees)
            // createBitmap may return the same instance when the matrix is identity. The check
            // before recycling guards against recycling that one bitmap twice.
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

            // Save rotated bitmap to a file beside the original, which it replaces only once
            // fully written, so a failed encode or write leaves the original intact.
            val rotatedFile = File(photoFile.parentFile, "${photoFile.name}.rotated")
            val saved = FileOutputStream(rotatedFile).use { out ->
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            }

            // Clean up
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            // Both bitmaps are freed here. If compress throws, they are left to the garbage
            // collector instead.
            rotatedBitmap.recycle()

            if (!saved || !rotatedFile.renameTo(photoFile)) {
                rotatedFile.delete()
                return false
            }

            // Write back EXIF tags and update orientation to normal
            writeExifTags(photoFile, exifTags)

            Log.d(TAG, "Successfully rotated ${photoFile.name}")
            // This returns true even if the EXIF write-back below failed, because writeExifTags
            // swallows its own errors.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error rotating image: ${e.message}", e)
            return false
        }
    }

    /**
     * Read EXIF tags from a file.
     */
    private fun readExifTags(photoFile: File): Map<String, String> {
        val tags = mutableMapOf<String, String>()
        try {
            val exif = ExifInterface(photoFile.absolutePath)
            for (tag in EXIF_TAGS_TO_PRESERVE) {
                val value = exif.getAttribute(tag)
                if (value != null) {
                    tags[tag] = value
                }
            }
            Log.d(TAG, "Read ${tags.size} EXIF tags from ${photoFile.name}")
        } catch (e: Exception) {
            // A read failure yields an empty or partial map, so the rotation still goes ahead with
            // fewer tags preserved.
            Log.w(TAG, "Failed to read EXIF tags: ${e.message}")
        }
        return tags
    }

    /**
     * Write EXIF tags back to the file and update orientation to normal.
     */
    private fun writeExifTags(photoFile: File, tags: Map<String, String>) {
        try {
            val exif = ExifInterface(photoFile.absolutePath)

            // Write preserved tags
            for ((tag, value) in tags) {
                // Only the tags listed in EXIF_TAGS_TO_PRESERVE and present in the source are
                // restored. All other source metadata is lost in the re-encode.
                exif.setAttribute(tag, value)
            }

            // Update orientation to normal
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())

            // Save EXIF changes
            exif.saveAttributes()
            // If this step fails, the file keeps its rotated pixels but has no orientation tag.
            // Readers then treat it as normal, which still displays correctly.
            Log.d(TAG, "Wrote ${tags.size} EXIF tags to ${photoFile.name}")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to write EXIF tags: ${e.message}")
        }
    }
}
