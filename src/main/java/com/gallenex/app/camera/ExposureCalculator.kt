package com.gallenex.app.camera

import android.util.Log
import kotlin.math.pow

/**
 * Exposure calculation utilities for interval photography.
 *
 * Core function: Convert auto-metered exposure to manual settings with
 * exposure compensation.
 *
 * Low Noise Mode (LNM): when the computed ISO exceeds a threshold, we switch to
 * the camera's minimum ISO and calculate the shutter time needed for the same
 * exposure. If that shutter time exceeds the 30 second cap, we cap it and
 * boost ISO to compensate.
 */
object ExposureCalculator {

    private const val TAG = "ExposureCalculator"

    /**
     * Configuration for Low Noise Mode (LNM).
     */
    data class LowNoiseConfig(
        /** Enable Low Noise Mode. */
        val enabled: Boolean = true,
        /**
         * ISO threshold multiplier on minIso for activating low-noise mode.
         * Default 2 means LNM triggers when computed ISO > minIso × 2.
         */
        val isoThresholdMultiplier: Float = 2f,
        /** Maximum exposure time in seconds. */
        val maxExposureTimeSeconds: Double = 1.0,
        /** Reciprocity threshold in seconds. */
        val reciprocityThresholdSeconds: Double = 0.125,
        /** Reciprocity compensation multiplier. */
        val reciprocityCompensation: Float = 2f
    )

    /**
     * Calculate manual exposure settings from auto-metered values.
     *
     * @param measured Auto-metered exposure from AE
     * @param evCompensation Exposure compensation in stops (e.g., +1 = brighter, -1 = darker)
     * @param capabilities Device camera capabilities
     * @param lowNoiseConfig Configuration for Low Noise Mode
     * @return ManualExposure with computed ISO and shutter time
     */
    fun calculateManualExposure(
        measured: MeasuredExposure,
        evCompensation: Float = 0f,
        capabilities: CameraCapabilities,
        lowNoiseConfig: LowNoiseConfig = LowNoiseConfig()
    ): ManualExposure {
        Log.d(TAG, "Input: $measured, EV=$evCompensation")

        // EV compensation scales the shutter time; ISO starts from the metered value.
        val evFactor = 2.0.pow(evCompensation.toDouble())
        /**
         * The product is truncated toward zero by toLong(). For example, 10 ms at +1 EV becomes 20
         * ms and at -1 EV becomes 5 ms. ISO is left at the metered value here, so compensation
         * acts on the shutter only.
         */
        var targetShutterNanos = (measured.exposureTimeNanos * evFactor).toLong()
        var targetIso = measured.iso

        Log.d(TAG, "After EV: ISO=$targetIso, shutter=${targetShutterNanos / 1_000_000.0}ms")

        // Check if Low Noise Mode should be applied
        val shouldUseLowNoise = lowNoiseConfig.enabled &&
                targetIso > capabilities.minIso * lowNoiseConfig.isoThresholdMultiplier

        if (shouldUseLowNoise) {
            Log.d(TAG, "LNM triggered: ISO $targetIso > threshold ${capabilities.minIso * lowNoiseConfig.isoThresholdMultiplier}")

            // Calculate shutter time needed at minimum ISO to maintain same exposure
            // At minISO, we need longer shutter: newShutter = oldShutter * (oldISO / minISO)
            val lowNoiseShutterNanos = targetShutterNanos * (targetIso.toDouble() / capabilities.minIso)

            val maxAllowedNanos = (30e9).toLong() // 30 second hard cap

            // The whole if/else result is coerced into isoRange once more, so both branches end up
            // inside the device range.
            targetIso = if (lowNoiseShutterNanos <= maxAllowedNanos) {
                // Shutter fits under the cap
                targetShutterNanos = lowNoiseShutterNanos.toLong()
                // Use camera's minimum ISO
                Log.d(TAG, "LNM: Using min ISO ${capabilities.minIso}, shutter ${targetShutterNanos / 1_000_000.0}ms")
                capabilities.minIso
            } else {
                // Cap reached — pick the ISO that keeps the same exposure at the capped shutter
                val optimalIso = (measured.iso * measured.exposureTimeNanos * evFactor / maxAllowedNanos).toInt()
                    .coerceIn(capabilities.isoRange)
                
                Log.d(TAG, "LNM capped: Using ISO $optimalIso (optimal), shutter ${maxAllowedNanos / 1_000_000.0}ms")
                // In the capped branch the shutter is always exactly 30 s. Any exposure lost to
                // ISO clamping is not recovered.
                targetShutterNanos = maxAllowedNanos
                optimalIso
            }.coerceIn(capabilities.isoRange)

            // The LNM result sets reciprocityFactor to 1 explicitly, while the standard result
            // below leaves it at the ManualExposure default.
            return ManualExposure(
                iso = targetIso,
                exposureTimeNanos = targetShutterNanos,
                aperture = measured.aperture,
                colorCorrectionGains = measured.colorCorrectionGains,
                colorCorrectionTransform = measured.colorCorrectionTransform,
                lowNoiseModeApplied = true,
                reciprocityCompensationApplied = false,
                reciprocityFactor = 1f
            ).also {
                Log.d(TAG, "Result: $it")
            }
        }

        // Standard auto mode result (no long exposure).
        targetIso = targetIso.coerceIn(capabilities.isoRange)
        return ManualExposure(
            iso = targetIso,
            exposureTimeNanos = targetShutterNanos,
            aperture = measured.aperture,
            colorCorrectionGains = measured.colorCorrectionGains,
            colorCorrectionTransform = measured.colorCorrectionTransform,
            lowNoiseModeApplied = false,
            reciprocityCompensationApplied = false
        ).also {
            Log.d(TAG, "Result: $it")
        }
    }

    /**
     * Calculate bracketed exposures for HDR merging.
     * The center frame is the single-frame manual exposure; the under and over frames
     * offset its shutter time by the spread of the HDR mode ("strong" 3EV,
     * "medium" 2EV, "low" 1EV) and reuse the center frame's ISO.
     *
     * Under or over frames that collapse onto the center frame are dropped.
     *
     * @param measured Auto-metered exposure from AE
     * @param capabilities Device camera capabilities (used for ISO and shutter limits)
     * @param hdrMode HDR strength: "strong", "medium" or "low"
     * @param evCompensation Center exposure compensation in stops. The whole bracket
     *        slides with this center: under/over = center ± spread.
     * @param lowNoiseConfig Configuration for Low Noise Mode
     * @return List of 1–3 exposures in under/center/over order
     */
    fun calculateBracketedExposures(
        measured: MeasuredExposure,
        capabilities: CameraCapabilities,
        hdrMode: String = "strong",
        evCompensation: Float = 0f,
        lowNoiseConfig: LowNoiseConfig = LowNoiseConfig()
    ): List<ManualExposure> {
        // Any unrecognised hdrMode gets the same 3-stop spread as "strong".
        val evSpreadStops = when (hdrMode) {
            "strong" -> 3f
            "medium" -> 2f
            "low" -> 1f
            else -> 3f
        }

        // The center frame goes through the same calculation as the single-frame path.
        val centerExposure = calculateManualExposure(measured, evCompensation, capabilities, lowNoiseConfig)
        // Under and over frames derive only from the center result, so LNM and the 30 s cap are
        // already applied to the base they scale.
        val centerShutter = centerExposure.exposureTimeNanos

        val underFactor = 2.0.pow(-evSpreadStops.toDouble())
        val overFactor = 2.0.pow(evSpreadStops.toDouble())
        // Each bracket frame is truncated separately. For example, a 10 ms center at 3 stops gives
        // 1.25 ms under and 80 ms over.
        val shutterUnder = (centerShutter * underFactor).toLong()
        val shutterOver = (centerShutter * overFactor).toLong()

        // The over shutter is capped at the sensor's longest exposure; ISO makes up the rest.
        val cappedOverShutter = shutterOver.coerceAtMost(capabilities.exposureTimeRange.last)
        val overIso = if (cappedOverShutter < shutterOver) {
            val cappedShutterNanos = cappedOverShutter.toDouble()
            // The ratio is floored at 1 so the boost never exceeds overFactor. For example, with
            // overFactor 8 and the shutter limited to 2× center, ISO would rise 4×.
            val isoBoost = overFactor / (cappedShutterNanos / centerShutter).coerceAtLeast(1.0)
            val boostedIso = (centerExposure.iso * isoBoost).toInt().coerceIn(capabilities.isoRange)
            Log.d(
                TAG,
                "HDR bracket: over shutter hw-capped at ${cappedShutterNanos / 1_000_000.0}ms, " +
                "ISO boost ${centerExposure.iso}→$boostedIso (${"%.1f".format(isoBoost)}×)"
            )
            boostedIso
        } else {
            centerExposure.iso
        }

        val underExposure = ManualExposure(
            iso = centerExposure.iso,
            exposureTimeNanos = shutterUnder,
            aperture = centerExposure.aperture,
            colorCorrectionGains = centerExposure.colorCorrectionGains,
            colorCorrectionTransform = centerExposure.colorCorrectionTransform,
            lowNoiseModeApplied = centerExposure.lowNoiseModeApplied,
            reciprocityCompensationApplied = centerExposure.reciprocityCompensationApplied,
            reciprocityFactor = centerExposure.reciprocityFactor
        )
        val overExposure = ManualExposure(
            iso = overIso,
            exposureTimeNanos = cappedOverShutter,
            aperture = centerExposure.aperture,
            colorCorrectionGains = centerExposure.colorCorrectionGains,
            colorCorrectionTransform = centerExposure.colorCorrectionTransform,
            lowNoiseModeApplied = centerExposure.lowNoiseModeApplied,
            reciprocityCompensationApplied = centerExposure.reciprocityCompensationApplied,
            reciprocityFactor = centerExposure.reciprocityFactor
        )

        // frameEvs runs parallel to exposures and is read by index in the summary, so every add or
        // remove must hit both lists at the same position.
        val exposures = mutableListOf(underExposure, centerExposure)
        val frameEvs = mutableListOf(evCompensation - evSpreadStops, evCompensation)

        // Skip frames that collapsed onto the center frame.
        if (cappedOverShutter == centerShutter && overIso == centerExposure.iso) {
            Log.d(TAG, "HDR bracket: over frame collapsed to center (${centerExposure.shutterSpeedString}), skipping duplicate")
        } else {
            exposures.add(overExposure)
            frameEvs.add(evCompensation + evSpreadStops)
        }
        // Equality happens only when truncation leaves the value unchanged, for example when the
        // center shutter is 0.
        if (shutterUnder == centerShutter) {
            exposures.removeAt(0)
            frameEvs.removeAt(0)
            Log.d(TAG, "HDR bracket: under frame collapsed to center (${centerExposure.shutterSpeedString}), skipping duplicate")
        }

        // ── Unified HDR bracket log line ───────────────────────────────────
        val centerSign = if (evCompensation >= 0f) "+" else ""
        // frameEv is a Float, so labels print like "EV-3.0" and "EV+0.0".
        val summaryParts = exposures.mapIndexed { index, exp ->
            val frameEv = frameEvs[index]
            val sign = if (frameEv >= 0f) "+" else ""
            "EV$sign$frameEv: ISO ${exp.iso} ${exp.shutterSpeedString}"
        }
        Log.d(
            TAG,
            "HDR bracket ($hdrMode, ${exposures.size} frames, center EV$centerSign$evCompensation): " +
            "${summaryParts.joinToString(" | ")}"
        )

        // The list is never empty, because the center frame is never removed.
        return exposures
    }

    /**
     * Shadow Fusion Exposures: 2-frame capture at center + EV offset.
     * 
     * Shadow Fusion takes a normal exposure at center and an over frame at the
     * largest usable offset (3EV, 2EV or 1EV).
     */
    data class ShadowFusionExposures(
        val center: ManualExposure,
        val over: ManualExposure,
        val actualEvOffset: Int  // 1, 2, or 3
    )

    /**
     * Calculate Shadow Fusion exposures: center + over frame.
     * 
     * Tries +3, +2, +1 EV offsets for the over frame in order,
     * selecting the first whose total gain over the center frame is ≥ 1.5×.
     * If the over shutter exceeds the hardware limit, it is capped and ISO is
     * boosted instead; offsets needing more than the maximum ISO are skipped.
     * Returns null if no valid over frame is found.
     */
    fun calculateShadowFusionExposures(
        measured: MeasuredExposure,
        capabilities: CameraCapabilities,
        evCompensation: Float = 0f,
        lowNoiseConfig: LowNoiseConfig = LowNoiseConfig()
    ): ShadowFusionExposures? {
        val centerExposure = calculateManualExposure(measured, evCompensation, capabilities, lowNoiseConfig)
        
        /**
         * Hard cap for over-frame exposure time in nanoseconds: the sensor's longest exposure.
         */
        val hwMaxExposureNanos = capabilities.exposureTimeRange.last
        
        // Try +3, +2, +1 EV offsets in order
        for (evOffset in 3 downTo 1) {
            // Offsets are tried from largest to smallest, and the first one that passes both
            // checks is returned.
            val multiplier = 2.0.pow(evOffset.toDouble())
            var overExposureNs = (centerExposure.exposureTimeNanos * multiplier).toLong()
            var boostedIso: Int
            
            // When the over shutter exceeds hwMaxExposureNanos, the shutter is pinned there and
            // the missing gain moves to ISO.
            if (overExposureNs > hwMaxExposureNanos) {
                // Shift exposure to the hard cap and compensate via ISO boost
                overExposureNs = hwMaxExposureNanos
                // The ratio is floored at 1. When the cap is at least the center shutter, the
                // requested gain is multiplier / (cap / center).
                val requestedGain = multiplier / (hwMaxExposureNanos.toDouble() / centerExposure.exposureTimeNanos).coerceAtLeast(1.0)
                boostedIso = (centerExposure.iso * requestedGain).toInt()
                // This is checked before clamping, so an offset that needs more than maxIso is
                // skipped rather than silently clamped to a weaker frame.
                if (boostedIso > capabilities.maxIso) {
                    Log.d(TAG, "Shadow Fusion: +${evOffset}EV needs ISO $boostedIso > max ${capabilities.maxIso}, trying lower offset")
                    continue
                }
            } else {
                boostedIso = centerExposure.iso
            }
            // Clamping here can raise an ISO below minIso, and that change feeds into the gain
            // check.
            boostedIso = boostedIso.coerceIn(capabilities.isoRange)
            
            // Total gain relative to baseline center frame
            val actualGain = (overExposureNs.toDouble() / centerExposure.exposureTimeNanos) *
                             (boostedIso.toDouble() / centerExposure.iso)
            
            // Quality guard: minimum gain requirement
            if (actualGain < 1.5) {
                // Every offset can fail this check, and the method then returns null.
                Log.d(TAG, "Shadow Fusion: +${evOffset}EV total gain ${"%.1f".format(actualGain)}× < 1.5× minimum, trying lower offset")
                continue
            }
            
            val overExposure = ManualExposure(
                iso = boostedIso,
                exposureTimeNanos = overExposureNs,
                aperture = centerExposure.aperture,
                colorCorrectionGains = centerExposure.colorCorrectionGains,
                colorCorrectionTransform = centerExposure.colorCorrectionTransform,
                lowNoiseModeApplied = centerExposure.lowNoiseModeApplied,
                reciprocityCompensationApplied = centerExposure.reciprocityCompensationApplied,
                reciprocityFactor = centerExposure.reciprocityFactor
            )
            
            // Unified one-line summary
            val isoBoostStr = if (boostedIso != centerExposure.iso)
                " (ISO boost ${centerExposure.iso}→${boostedIso})"
            else ""
            Log.d(TAG, "Shadow Fusion: center ISO ${centerExposure.iso} " +
                "${centerExposure.shutterSpeedString}, " +
                "over +${evOffset}EV ISO $boostedIso ${overExposure.shutterSpeedString}$isoBoostStr" +
                " (gain ${"%.1f".format(actualGain)}×, " +
                "hw max ${hwMaxExposureNanos / 1_000_000.0}ms)")
            
            return ShadowFusionExposures(
                center = centerExposure,
                over = overExposure,
                actualEvOffset = evOffset
            )
        }
        
        // No valid over frame found
        Log.w(TAG, "Shadow Fusion: no valid over frame (center ISO ${centerExposure.iso} " +
            "${centerExposure.shutterSpeedString}, hw max ${hwMaxExposureNanos / 1_000_000.0}ms, " +
            "max ISO ${capabilities.maxIso}), falling back to classic")
        /**
         * A null result tells the caller that no usable over frame exists for this center
         * exposure.
         */
        return null
    }

    /**
     * Format exposure comparison string for logging/display.
     */
    fun formatExposureComparison(
        measured: MeasuredExposure,
        manual: ManualExposure
    ): String? {
        // The result is null when low-noise mode was not applied, so callers get a string only
        // when ISO and shutter were traded.
        if (!manual.lowNoiseModeApplied) return null
        return "Low Noise: ISO ${manual.iso} → ${manual.shutterSpeedString} " +
                "(was: ISO ${measured.iso} → ${measured.shutterSpeedString})"
    }
}
