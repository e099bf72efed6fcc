/*
 * Translates raw integer property codes read from a Canon camera into the app's domain values,
 * each paired with a display label, using one stateless function per property. Each function is a
 * pure table lookup or bit split that returns a Pair or Triple holding the domain value and a
 * label. A code missing from a table yields an Unknown enum, a null, or the raw number echoed in
 * the label. The JpegQuality produced by mapImageQuality can be passed to mapJpegQualityDisplay to
 * build a quality label.
 */
package com.gallenex.camera.dslr.vendor.canon

import com.gallenex.camera.dslr.api.FocusMode
import com.gallenex.camera.dslr.api.JpegQuality
import com.gallenex.camera.dslr.api.ShootingMode
import com.gallenex.camera.dslr.api.WhiteBalance

/**
 * Maps raw Canon property values to domain enums and human-readable strings.
 */
object CanonPropertyMapper {

    /**
     * Matches against CanonConstants codes in order; an unmatched code returns
     * ShootingMode.Unknown with the code in the label, e.g. "Unknown (99)".
     */
    fun mapShootingMode(value: Int): Pair<ShootingMode, String> {
        return when (value) {
            CanonConstants.ShootingMode.AUTO -> ShootingMode.Auto to "Auto"
            CanonConstants.ShootingMode.PROGRAM -> ShootingMode.Program to "P"
            CanonConstants.ShootingMode.APERTURE_PRIORITY -> ShootingMode.AperturePriority to "Av"
            CanonConstants.ShootingMode.SHUTTER_PRIORITY -> ShootingMode.ShutterPriority to "Tv"
            CanonConstants.ShootingMode.MANUAL -> ShootingMode.Manual to "M"
            CanonConstants.ShootingMode.BULB -> ShootingMode.Bulb to "Bulb"
            CanonConstants.ShootingMode.CUSTOM -> ShootingMode.Custom to "C"
            CanonConstants.ShootingMode.SCENE -> ShootingMode.Scene to "Scene"
            else -> ShootingMode.Unknown to "Unknown ($value)"
        }
    }

    fun mapIso(value: Int): Pair<Int?, String> {
        // The first part is the ISO number, or null for Auto and Factory Default; codes 0x00 and
        // 0x01 both mean Auto.
        val iso = when (value) {
            0x00 -> null to "Auto"
            0x01 -> null to "Auto"
            40 -> 6 to "6"
            48 -> 12 to "12"
            56 -> 25 to "25"
            64 -> 50 to "50"
            67 -> 64 to "64"
            69 -> 80 to "80"
            72 -> 100 to "100"
            75 -> 125 to "125"
            77 -> 160 to "160"
            80 -> 200 to "200"
            83 -> 250 to "250"
            85 -> 320 to "320"
            88 -> 400 to "400"
            91 -> 500 to "500"
            93 -> 640 to "640"
            96 -> 800 to "800"
            99 -> 1000 to "1000"
            101 -> 1250 to "1250"
            104 -> 1600 to "1600"
            107 -> 2000 to "2000"
            109 -> 2500 to "2500"
            112 -> 3200 to "3200"
            115 -> 4000 to "4000"
            117 -> 5000 to "5000"
            120 -> 6400 to "6400"
            123 -> 8000 to "8000"
            125 -> 10000 to "10000"
            128 -> 12800 to "12800"
            131 -> 16000 to "16000"
            133 -> 20000 to "20000"
            136 -> 25600 to "25600"
            139 -> 32000 to "32000"
            141 -> 40000 to "40000"
            144 -> 51200 to "51200"
            147 -> 64000 to "64000"
            149 -> 80000 to "80000"
            152 -> 102400 to "102400"
            160 -> 204800 to "204800"
            168 -> 409600 to "409600"
            176 -> 819200 to "819200"
            0xffff -> null to "Factory Default"
            else -> value to "$value"
        }
        // Only numeric results get the "ISO " prefix: code 72 gives 100 and "ISO 100", while code
        // 0 stays "Auto". An unlisted code such as 50 passes through the else branch unchanged,
        // giving 50 and "ISO 50".
        val displayValue = if (iso.first != null) "ISO ${iso.second}" else iso.second
        return iso.first to displayValue
    }

    /**
     * Returns exposure time in microseconds with a camera-style label, either seconds with a
     * trailing quote or a 1/x fraction. Some neighbouring codes share a value, e.g. 0x14 and 0x15
     * both give 20_000_000 and 20". Fractions are rounded to whole microseconds, so 1/6 becomes
     * 166_667. Unlisted codes give null and "Unknown".
     */
    fun mapShutterSpeed(value: Int): Pair<Long?, String> {
        return when (value) {
            0x10 -> 30_000_000L to "30\""
            0x13 -> 25_000_000L to "25\""
            0x14 -> 20_000_000L to "20\""
            0x15 -> 20_000_000L to "20\""
            0x18 -> 15_000_000L to "15\""
            0x1B -> 13_000_000L to "13\""
            0x1C -> 10_000_000L to "10\""
            0x1D -> 10_000_000L to "10\""
            0x20 -> 8_000_000L to "8\""
            0x23 -> 6_000_000L to "6\""
            0x24 -> 6_000_000L to "6\""
            0x25 -> 5_000_000L to "5\""
            0x28 -> 4_000_000L to "4\""
            0x2B -> 3_200_000L to "3.2\""
            0x2C -> 3_000_000L to "3\""
            0x2D -> 2_500_000L to "2.5\""
            0x30 -> 2_000_000L to "2\""
            0x33 -> 1_600_000L to "1.6\""
            0x34 -> 1_500_000L to "1.5\""
            0x35 -> 1_300_000L to "1.3\""
            0x38 -> 1_000_000L to "1\""
            0x3B -> 800_000L to "0.8\""
            0x3C -> 700_000L to "0.7\""
            0x3D -> 600_000L to "0.6\""
            0x40 -> 500_000L to "0.5\""
            0x43 -> 400_000L to "0.4\""
            0x44 -> 300_000L to "0.3\""
            0x45 -> 300_000L to "0.3\""
            // From here the labels switch from seconds to fractions: 0x48 gives 250_000 and "1/4".
            0x48 -> 250_000L to "1/4"
            0x4B -> 200_000L to "1/5"
            0x4C -> 166_667L to "1/6"
            0x4D -> 166_667L to "1/6"
            0x50 -> 125_000L to "1/8"
            0x53 -> 100_000L to "1/10"
            0x54 -> 83_333L to "1/12"
            0x55 -> 76_923L to "1/13"
            0x58 -> 62_500L to "1/15"
            0x5B -> 50_000L to "1/20"
            0x5C -> 40_000L to "1/25"
            0x5D -> 40_000L to "1/25"
            0x60 -> 33_333L to "1/30"
            0x63 -> 25_000L to "1/40"
            0x64 -> 20_833L to "1/48"
            0x65 -> 20_000L to "1/50"
            0x68 -> 16_667L to "1/60"
            0x6B -> 12_500L to "1/80"
            0x6C -> 10_417L to "1/96"
            0x6D -> 10_000L to "1/100"
            0x70 -> 8_333L to "1/125"
            0x73 -> 6_250L to "1/160"
            0x74 -> 5_208L to "1/192"
            0x75 -> 5_000L to "1/200"
            0x78 -> 4_000L to "1/250"
            0x7B -> 3_125L to "1/320"
            0x7C -> 2_604L to "1/384"
            0x7D -> 2_500L to "1/400"
            0x80 -> 2_000L to "1/500"
            0x83 -> 1_563L to "1/640"
            0x84 -> 1_302L to "1/768"
            0x85 -> 1_250L to "1/800"
            0x88 -> 1_000L to "1/1000"
            0x8B -> 800L to "1/1250"
            0x8C -> 651L to "1/1536"
            0x8D -> 625L to "1/1600"
            0x90 -> 500L to "1/2000"
            0x93 -> 400L to "1/2500"
            0x94 -> 326L to "1/3072"
            0x95 -> 313L to "1/3200"
            0x98 -> 250L to "1/4000"
            0x9B -> 200L to "1/5000"
            0x9C -> 163L to "1/6144"
            0x9D -> 156L to "1/6400"
            0xA0 -> 125L to "1/8000"
            else -> null to "Unknown"
        }
    }

    /**
     * The first part is the f-number times 100, e.g. 0x30 gives 560 and "f/5.6". Paired codes such
     * as 0x0C and 0x0D give the same stop, and unlisted codes give null.
     */
    fun mapAperture(value: Int): Pair<Int?, String> {
        return when (value) {
            0x08 -> 100 to "f/1.0"
            0x0B -> 110 to "f/1.1"
            0x0C -> 120 to "f/1.2"
            0x0D -> 120 to "f/1.2"
            0x10 -> 140 to "f/1.4"
            0x13 -> 160 to "f/1.6"
            0x14 -> 180 to "f/1.8"
            0x15 -> 180 to "f/1.8"
            0x18 -> 200 to "f/2.0"
            0x1B -> 220 to "f/2.2"
            0x1C -> 250 to "f/2.5"
            0x1D -> 250 to "f/2.5"
            0x20 -> 280 to "f/2.8"
            0x23 -> 320 to "f/3.2"
            0x24 -> 350 to "f/3.5"
            0x25 -> 350 to "f/3.5"
            0x28 -> 400 to "f/4.0"
            0x2B -> 450 to "f/4.5"
            0x2C -> 500 to "f/5.0"
            0x2D -> 500 to "f/5.0"
            0x30 -> 560 to "f/5.6"
            0x33 -> 630 to "f/6.3"
            0x34 -> 710 to "f/7.1"
            0x35 -> 710 to "f/7.1"
            0x38 -> 800 to "f/8.0"
            0x3B -> 900 to "f/9.0"
            0x3C -> 1000 to "f/10"
            0x3D -> 1000 to "f/10"
            0x40 -> 1100 to "f/11"
            0x43 -> 1300 to "f/13"
            0x44 -> 1400 to "f/14"
            0x45 -> 1400 to "f/14"
            0x48 -> 1600 to "f/16"
            0x4B -> 1800 to "f/18"
            0x4C -> 2000 to "f/20"
            0x4D -> 2000 to "f/20"
            0x50 -> 2200 to "f/22"
            0x53 -> 2500 to "f/25"
            0x54 -> 2900 to "f/29"
            0x55 -> 2900 to "f/29"
            0x58 -> 3200 to "f/32"
            else -> null to "Unknown"
        }
    }

    /**
     * Follows the same pattern as mapShootingMode: CanonConstants codes map to WhiteBalance
     * values, and any other code maps to Unknown with the code in the label. COLOR_TEMP is
     * labelled only "K".
     */
    fun mapWhiteBalance(value: Int): Pair<WhiteBalance, String> {
        return when (value) {
            CanonConstants.WhiteBalance.AUTO -> WhiteBalance.Auto to "AWB"
            CanonConstants.WhiteBalance.DAYLIGHT -> WhiteBalance.Daylight to "Daylight"
            CanonConstants.WhiteBalance.CLOUDY -> WhiteBalance.Cloudy to "Cloudy"
            CanonConstants.WhiteBalance.TUNGSTEN -> WhiteBalance.Tungsten to "Tungsten"
            CanonConstants.WhiteBalance.FLUORESCENT -> WhiteBalance.Fluorescent to "Fluorescent"
            CanonConstants.WhiteBalance.FLASH -> WhiteBalance.Flash to "Flash"
            CanonConstants.WhiteBalance.CUSTOM -> WhiteBalance.Custom to "Custom"
            CanonConstants.WhiteBalance.SHADE -> WhiteBalance.Shade to "Shade"
            CanonConstants.WhiteBalance.COLOR_TEMP -> WhiteBalance.ColorTemp to "K"
            else -> WhiteBalance.Unknown to "Unknown ($value)"
        }
    }

    /**
     * Four CanonConstants focus codes map to FocusMode values; any other code maps to Unknown with
     * the raw code shown.
     */
    fun mapFocusMode(value: Int): Pair<FocusMode, String> {
        return when (value) {
            CanonConstants.FocusMode.ONE_SHOT -> FocusMode.AutoSingle to "One-Shot AF"
            CanonConstants.FocusMode.AI_SERVO -> FocusMode.AutoContinuous to "AI Servo"
            CanonConstants.FocusMode.AI_FOCUS -> FocusMode.AutoAI to "AI Focus"
            CanonConstants.FocusMode.MANUAL -> FocusMode.Manual to "MF"
            else -> FocusMode.Unknown to "Unknown ($value)"
        }
    }

    fun mapEvCompensation(value: Int): Pair<Int, String> {
        // Canon EV values are signed: values above 128 wrap to negative
        val signedValue = when {
            value == 0 -> 0
            // The code is read as a signed byte, so 200 becomes -56; 128 itself is not above 128,
            // so it stays positive.
            value > 128 -> value - 256
            else -> value
        }
        // Integer division truncates toward zero, so any magnitude below 8 becomes 0; -56 gives -7
        // and 24 gives 3.
        val thirdStops = signedValue / 8 // Integer division
        // Negative counts use their magnitude, so both parts of the label stay non-negative: -7
        // gives 7/3 = 2 and 7%3*3 = 3, which produces "-2.3".
        val label = when {
            thirdStops == 0 -> "0"
            // Splits third-stops into whole stops and a tenths digit of 0, 3 or 6: 3 gives "+1.0"
            // and 4 gives "+1.3".
            thirdStops > 0 -> "+${thirdStops / 3}.${(thirdStops % 3) * 3}"
            else -> "-${-thirdStops / 3}.${(-thirdStops % 3) * 3}"
        }
        // The number returned is the signed third-stop count, not the whole stops shown in the
        // label.
        return thirdStops to label
    }

    /**
     * Returns the raw flag, the destination flag and the JPEG size. For 0x00010003, the bits above
     * 16 make isRaw true, the low 16 bits (3) are non-zero so hasCard is true, and the low nibble
     * 3 maps to Large.
     */
    fun mapImageQuality(value: Int): Triple<Boolean, Boolean, JpegQuality> {
        val isRaw = (value shr 16) > 0
        // The 0xFFFF mask also covers the size nibble, so a non-zero size code on its own makes
        // hasCard true.
        val destination = value and 0xFFFF
        val sizeCode = value and 0x0F
        val jpegQuality = when (sizeCode) {
            1 -> JpegQuality.Small
            2 -> JpegQuality.Medium
            3 -> JpegQuality.Large
            else -> JpegQuality.Unknown
        }
        val hasCard = destination > 0
        return Triple(isRaw, hasCard, jpegQuality)
    }

    /**
     * The RAW flag decides the form of the label: Large with RAW gives "RAW+L", Unknown with RAW
     * gives "RAW", and Unknown without RAW gives "Unknown".
     */
    fun mapJpegQualityDisplay(quality: JpegQuality, rawEnabled: Boolean): String {
        val jpegLabel = when (quality) {
            JpegQuality.Small -> "S"
            JpegQuality.Medium -> "M"
            JpegQuality.Large -> "L"
            // Fine and SuperFine get labels here, although mapImageQuality only produces Small,
            // Medium, Large or Unknown.
            JpegQuality.Fine -> "Fine"
            JpegQuality.SuperFine -> "S.Fine"
            else -> ""
        }
        return when {
            rawEnabled && jpegLabel.isNotEmpty() -> "RAW+$jpegLabel"
            rawEnabled -> "RAW"
            jpegLabel.isEmpty() -> "Unknown"
            else -> jpegLabel
        }
    }

    /**
     * Returns a percent, an AC-power flag and a label. Codes 2 to 4 become 33, 66 and 100 percent
     * with the labels Low, Medium and Full. Codes 1 and 0xFFFF report AC power with no percent.
     * Codes 5..100 pass through as the percent, e.g. 57 gives "57%"; everything else is Unknown.
     */
    fun mapBatteryLevel(value: Int): Triple<Int?, Boolean, String> {
        return when (value) {
            0 -> Triple(null, false, "Unknown")
            1 -> Triple(null, true, "AC Power")
            2 -> Triple(33, false, "Low")
            3 -> Triple(66, false, "Medium")
            4 -> Triple(100, false, "Full")
            0xFFFF -> Triple(null, true, "AC Power")
            in 5..100 -> Triple(value, false, "${value}%")
            else -> Triple(null, false, "Unknown ($value)")
        }
    }
}
