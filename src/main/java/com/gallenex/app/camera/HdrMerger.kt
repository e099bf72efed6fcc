/*
 * Fuses two or more JPEG-encoded exposures into one JPEG file with OpenCV's Mertens exposure
 * fusion, and reports the outcome as a Boolean instead of throwing. merge decodes each byte array
 * into a BGR Mat, optionally halves its size, and collects the frames that decode into one list.
 * It then fuses that list into a floating-point image, clamps and gamma-shapes it, scales it to 8
 * bits and writes it to the given file. The finally block releases the collected frames on every
 * exit path, including early returns and caught exceptions.
 */
package com.gallenex.app.camera

import android.util.Log
import java.io.File
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.opencv.photo.Photo

object HdrMerger {
    private const val TAG = "HdrMerger"

    /**
     * Merge multiple JPEG frames using Mertens exposure fusion (HDR).
     *
     * Pipeline:
     * 1. Decode each JPEG, downscaling to half resolution unless [fullResolution] is set
     * 2. Apply Mertens exposure fusion (contrast + saturation + well-exposedness weighted)
     * 3. Clamp to [0,1] and apply gamma to compress highlights
     * 4. Write output JPEG
     */
    fun merge(
        frames: List<ByteArray>,
        outputFile: File,
        jpegQuality: Int = 95,
        fullResolution: Boolean = false
    ): Boolean {
        // This counts input byte arrays, not frames that decode, so the count is checked again
        // after decoding.
        if (frames.size < 2) {
            Log.w(TAG, "Need at least 2 frames for HDR merge, got ${frames.size}")
            return false
        }

        val startTime = System.currentTimeMillis()
        val matList = mutableListOf<Mat>()

        try {
            // Step 1: Decode all JPEGs
            for ((i, frameData) in frames.withIndex()) {
                val buf = frameData.copyOf()
                val mob = MatOfByte(*buf)
                // IMREAD_COLOR yields an 8-bit, 3-channel BGR image, and undecodable bytes give an
                // empty Mat rather than an exception.
                val bgrMat = Imgcodecs.imdecode(mob, Imgcodecs.IMREAD_COLOR)
                mob.release()

                // A bad frame is skipped, not fatal, so the merge can go on with the frames that
                // did decode.
                if (bgrMat.empty()) {
                    Log.e(TAG, "Failed to decode frame $i")
                    bgrMat.release()
                    continue
                }

                if (fullResolution) {
                    // Keep full resolution
                    matList.add(bgrMat)
                    Log.d(TAG, "Frame $i: ${bgrMat.cols()}x${bgrMat.rows()} full-res")
                } else {
                    // Downscale to half resolution
                    val halfSize = Size(bgrMat.cols() / 2.0, bgrMat.rows() / 2.0)
                    val resized = Mat()
                    // For example, 4000x3000 becomes 2000x1500, and INTER_AREA averages source
                    // pixels, which suits shrinking.
                    Imgproc.resize(bgrMat, resized, halfSize, 0.0, 0.0, Imgproc.INTER_AREA)
                    bgrMat.release()
                    matList.add(resized)
                    Log.d(TAG, "Frame $i: ${resized.cols()}x${resized.rows()} half-res")
                }
            }

            // Fusion needs at least two images, and if skipped frames drop the count below two
            // this return still passes through the finally release.
            if (matList.size < 2) {
                Log.e(TAG, "Not enough valid frames for merge (${matList.size})")
                return false
            }

            // Step 2: Mertens exposure fusion
            val merge = Photo.createMergeMertens()
            val result = Mat()
            // Mertens expects every frame to share one size, and any OpenCV error raised here is
            // caught below and turned into false.
            merge.process(matList, result)

            Log.d(TAG, "Mertens result: ${result.cols()}x${result.rows()}, type=${result.type()}")

            // Step 3: Clamp to [0, 1], then light highlight compression with pow(0.85)
            Core.max(result, Scalar(0.0, 0.0, 0.0), result)
            Core.min(result, Scalar(1.0, 1.0, 1.0), result)
            // Clamping first keeps pow within [0,1], and an exponent below 1 lifts darker values:
            // 0.5 becomes about 0.555, 0.1 about 0.141, while 1.0 stays 1.0.
            Core.pow(result, 0.85, result)

            // Step 4: Convert to 8-bit and save
            val result8u = Mat()
            // Scaling by 255 maps [0,1] to bytes, so 0.555 becomes 141.
            result.convertTo(result8u, CvType.CV_8UC3, 255.0)
            result.release()

            // Write JPEG
            val params = MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, jpegQuality)
            // imwrite picks the encoder from the file extension, and jpegQuality is read on
            // OpenCV's 0–100 scale.
            val written = Imgcodecs.imwrite(outputFile.absolutePath, result8u, params)
            result8u.release()
            params.release()

            val elapsed = System.currentTimeMillis() - startTime
            // Success requires both imwrite's result and the file actually existing.
            if (written && outputFile.exists()) {
                val resolution = if (fullResolution) "full-res" else "half-res"
                // Size is whole kilobytes by integer division, so 2,500,000 bytes logs as 2441 KB.
                Log.i(TAG, "HDR merge complete: ${outputFile.length() / 1024} KB, ${matList.size} frames, $resolution, ${elapsed}ms")
                return true
            } else {
                Log.e(TAG, "Failed to write HDR JPEG")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "HDR merge failed", e)
            return false
        } finally {
            for (mat in matList) mat.release()
        }
    }
}
