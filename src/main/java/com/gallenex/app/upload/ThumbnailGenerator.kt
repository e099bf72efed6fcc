package com.gallenex.app.upload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * Generates 200px, 400px, 1920px and 3840px JPEG thumbnails:
 * - 3840px and 1920px at 85% quality
 * - 400px at 82% quality
 * - 200px at 80% quality
 */
object ThumbnailGenerator {

    private const val TAG = "ThumbnailGenerator"
    
    // Thumbnail specifications
    private const val THUMB_200_WIDTH = 200
    private const val THUMB_200_QUALITY = 80
    private const val THUMB_400_WIDTH = 400
    private const val THUMB_400_QUALITY = 82
    private const val THUMB_1920_WIDTH = 1920
    private const val THUMB_1920_QUALITY = 85
    private const val THUMB_3840_WIDTH = 3840
    private const val THUMB_3840_QUALITY = 85

    data class ThumbnailResult(
        val thumb200File: File,      // 200px wide
        val thumb400File: File,      // 400px wide
        val thumb1920File: File,     // 1920px wide
        val thumb3840File: File,     // 3840px wide
    )

    /**
     * Generate all resolutions from a single decoded JPEG source:
     * 3840px first, then 1920px, 400px and 200px, each scaled from the source.
     *
     * @param jpegFile Source full-resolution JPEG file
     * @param outputDir Directory to store thumbnails
     * @param photoId Unique photo ID for naming
     * @return ThumbnailResult with all 200px, 400px, 1920px, and 3840px files, or null on failure
     */
    fun generateThumbnails(
        jpegFile: File,
        outputDir: File,
        photoId: String
    ): ThumbnailResult? {
        return try {
            // Load bitmap with sampling for memory efficiency
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // Bounds-only decode: fills outWidth/outHeight without allocating pixels.
            BitmapFactory.decodeFile(jpegFile.absolutePath, options)
            
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight
            
            // Non-positive dimensions mean the header could not be read, so the file is not a
            // decodable image.
            if (originalWidth <= 0 || originalHeight <= 0) {
                Log.e(TAG, "Invalid image dimensions: ${originalWidth}x${originalHeight}")
                return null
            }
            
            // Calculate sample size for memory efficiency
            val sampleSize = calculateSampleSize(originalWidth, THUMB_3840_WIDTH)
            
            val loadOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            
            // Decodes only once; every size below is scaled from this one source.
            val sourceBitmap = BitmapFactory.decodeFile(jpegFile.absolutePath, loadOptions)
            if (sourceBitmap == null) {
                Log.e(TAG, "Failed to decode JPEG: ${jpegFile.absolutePath}")
                return null
            }
            
            // The finally recycles the source even if scaling or saving throws.
            try {
                // Save 3840px JPEG first
                val bitmap3840 = scaleBitmap(sourceBitmap, THUMB_3840_WIDTH)
                val thumb3840File = File(outputDir, "${photoId}_thumb3840.jpg")
                saveBitmap(bitmap3840, thumb3840File, THUMB_3840_QUALITY)

                // Generate 1920px thumbnail
                val bitmap1920 = scaleBitmap(sourceBitmap, THUMB_1920_WIDTH)
                val thumb1920File = File(outputDir, "${photoId}_thumb1920.jpg")
                saveBitmap(bitmap1920, thumb1920File, THUMB_1920_QUALITY)

                // Generate 400px thumbnail
                val bitmap400 = scaleBitmap(sourceBitmap, THUMB_400_WIDTH)
                val thumb400File = File(outputDir, "${photoId}_thumb400.jpg")
                saveBitmap(bitmap400, thumb400File, THUMB_400_QUALITY)

                // Generate 200px thumbnail
                val bitmap200 = scaleBitmap(sourceBitmap, THUMB_200_WIDTH)
                val thumb200File = File(outputDir, "${photoId}_thumb200.jpg")
                saveBitmap(bitmap200, thumb200File, THUMB_200_QUALITY)

                // Clean up bitmaps
                bitmap3840.recycle()
                bitmap1920.recycle()
                bitmap400.recycle()
                bitmap200.recycle()
                
                Log.d(TAG, "Generated thumbnails for $photoId: " +
                    "200px=${thumb200File.length()/1024}KB, " +
                    "400px=${thumb400File.length()/1024}KB, " +
                    "1920px=${thumb1920File.length()/1024}KB, " +
                    "3840px=${thumb3840File.length()/1024}KB")

                ThumbnailResult(
                    thumb200File = thumb200File,
                    thumb400File = thumb400File,
                    thumb1920File = thumb1920File,
                    thumb3840File = thumb3840File,
                )
            } finally {
                sourceBitmap.recycle()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate thumbnails for $photoId", e)
            null
        }
    }

    /**
     * Calculate appropriate sample size for loading bitmap
     */
    private fun calculateSampleSize(originalWidth: Int, targetWidth: Int): Int {
        var sampleSize = 1
        // Doubles while the halved width still reaches the target, so the decoded width is never
        // below targetWidth; a source narrower than the target gives 1.
        while (originalWidth / (sampleSize * 2) >= targetWidth) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Scale bitmap to target width, maintaining aspect ratio
     */
    private fun scaleBitmap(source: Bitmap, targetWidth: Int): Bitmap {
        if (source.width <= targetWidth) {
            // Returns a copy rather than the source, so the caller can recycle it without
            // affecting sourceBitmap.
            return source.copy(source.config ?: Bitmap.Config.ARGB_8888, false)
        }
        
        val aspectRatio = source.height.toFloat() / source.width.toFloat()
        // Example: 3840x2160 to 400 wide gives 400 * 0.5625 = 225 high.
        val targetHeight = (targetWidth * aspectRatio).roundToInt()
        
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
    }

    /**
     * Save bitmap to file as JPEG
     */
    private fun saveBitmap(bitmap: Bitmap, file: File, quality: Int) {
        // A failed encode throws, so generateThumbnails returns null instead of an empty or
        // partial file.
        FileOutputStream(file).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw IOException("Failed to encode ${file.name}")
            }
        }
    }

    /**
     * Clean up thumbnail files
     */
    fun cleanupThumbnails(
        thumb200File: File?,
        thumb400File: File?,
        thumb1920File: File? = null,
        thumb3840File: File? = null,
    ) {
        // Null entries are skipped, and a delete that fails is ignored.
        thumb200File?.delete()
        thumb400File?.delete()
        thumb1920File?.delete()
        thumb3840File?.delete()
    }
}
