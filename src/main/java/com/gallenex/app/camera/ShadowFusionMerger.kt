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
import org.opencv.photo.MergeMertens
import org.opencv.photo.Photo

/**
 * ShadowFusionMerger — dual-frame exposure fusion for lifted shadows.
 *
 * Takes two frames (center exposure and +EV over-exposure) and merges
 * them so that dark detail from the over-exposed frame is kept.
 *
 * Uses OpenCV's MergeMertens (exposure fusion) for pixel-level blending
 * with well-exposedness weighting and Laplacian pyramid smoothing.
 *
 * Pipeline:
 * 1. Decode both JPEGs to Mat
 * 2. Optionally downscale by 2×
 * 3. MergeMertens.process(List<Mat>) → CV_32FC3 HDR
 * 4. Clamp to [0, 1] and convert to CV_8UC3
 * 5. Write as JPEG
 */
object ShadowFusionMerger {
    private const val TAG = "ShadowFusionMerger"

    /**
     * Merge two JPEG frames into a single Shadow Fusion JPEG.
     *
     * @param centerJpeg Center (normal) exposure JPEG
     * @param overJpeg Over-exposed (+N EV) JPEG
     * @param evOffset EV offset of the over frame (e.g., 3 for +3)
     * @param outputFile Where to write the merged JPEG
     * @param jpegQuality Output JPEG quality (0-100)
     * @param fullResolution If true, merge at full resolution. If false, downscale by 2×.
     * @return true if merge succeeded and file was written
     */
    fun merge(
        centerJpeg: ByteArray,
        overJpeg: ByteArray,
        evOffset: Int,
        outputFile: File,
        jpegQuality: Int = 95,
        fullResolution: Boolean = false
    ): Boolean {
        val startTime = System.currentTimeMillis()
        // Every Mat that must be freed goes into this list, including the final output, so the
        // finally block releases it on every exit path.
        val mats = mutableListOf<Mat>()
        try {
            // 1. Decode JPEGs to OpenCV Mats
            val centerBytes = MatOfByte(*centerJpeg)
            val centerMat = Imgcodecs.imdecode(centerBytes, Imgcodecs.IMREAD_COLOR)
            centerBytes.release()

            val overBytes = MatOfByte(*overJpeg)
            val overMat = Imgcodecs.imdecode(overBytes, Imgcodecs.IMREAD_COLOR)
            overBytes.release()

            // imdecode returns an empty Mat for unreadable data instead of throwing. Neither Mat
            // is in the list yet, so both are released here by hand.
            if (centerMat.empty() || overMat.empty()) {
                Log.e(TAG, "Failed to decode frames: center=${!centerMat.empty()}, over=${!overMat.empty()}")
                centerMat.release()
                overMat.release()
                return false
            }

            // 2. Downscale by 2×
            //    Skipped if fullResolution is requested — use camera's native sensor res
            if (fullResolution) {
                // The full-resolution path relies on both frames already having the same size,
                // because MergeMertens needs inputs of equal dimensions.
                mats.add(centerMat)
                mats.add(overMat)
                Log.d(TAG, "Frames: ${centerMat.cols()}x${centerMat.rows()} full-res, " +
                       "EV offset=$evOffset")
            } else {
                // Both targets use the center frame's size, for example 6000x4000 becomes
                // 3000x2000. This forces the over frame to the same size, and odd dimensions are
                // truncated. INTER_AREA averages source pixels, which suits shrinking.
                val smallSize = Size(
                    centerMat.cols() / 2.0,
                    centerMat.rows() / 2.0
                )
                val centerSmall = Mat()
                Imgproc.resize(centerMat, centerSmall, smallSize, 0.0, 0.0, Imgproc.INTER_AREA)
                // Each full frame is freed right after its resize, so both full-size frames and
                // both small copies are never held at once.
                centerMat.release()
                mats.add(centerSmall)

                val overSmall = Mat()
                Imgproc.resize(overMat, overSmall, smallSize, 0.0, 0.0, Imgproc.INTER_AREA)
                overMat.release()
                mats.add(overSmall)

                Log.d(TAG, "Frames: ${centerSmall.cols()}x${centerSmall.rows()} half-res, " +
                       "EV offset=$evOffset")
            }

            // 3. Merge via MergeMertens (exposure fusion)
            val mertens: MergeMertens = Photo.createMergeMertens()
            val result = Mat()
            mertens.process(mats, result)

            // 4. Clamp to [0.0, 1.0]
            Core.max(result, Scalar(0.0, 0.0, 0.0), result)
            Core.min(result, Scalar(1.0, 1.0, 1.0), result)

            // 5. Convert from CV_32FC3 to CV_8UC3
            val output = Mat()
            // The float result is freed as soon as the 8-bit copy exists, to keep peak memory
            // down.
            result.convertTo(output, CvType.CV_8UC3, 255.0)
            result.release()
            mats.add(output)

            // 6. Write to file
            val params = MatOfInt(
                Imgcodecs.IMWRITE_JPEG_QUALITY, jpegQuality
            )
            val writeSuccess = Imgcodecs.imwrite(outputFile.absolutePath, output, params)
            params.release()

            val elapsed = System.currentTimeMillis() - startTime
            // Success also requires that the file exists afterwards, not only the imwrite return
            // value.
            if (writeSuccess && outputFile.exists()) {
                Log.i(TAG, "Shadow Fusion merge complete: ${outputFile.length() / 1024} KB, " +
                           "+${evOffset}EV, ${elapsed}ms")
                return true
            } else {
                Log.e(TAG, "Failed to write Shadow Fusion JPEG")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Shadow Fusion merge failed", e)
            return false
        } finally {
            // Releasing a Mat that is already released does nothing, so Mats freed earlier do no
            // harm here.
            mats.forEach { it.release() }
        }
    }
}
