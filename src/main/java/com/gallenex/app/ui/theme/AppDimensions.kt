package com.gallenex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Dimension, shape and spacing values used by the UI.
 */
object AppDimensions {
    // === Border radius ===
    val radiusTiny = 2.dp
    val radiusSmall = 4.dp
    val radiusDefault = 8.dp
    val radiusLarge = 12.dp
    val radiusPill = 100.dp

    // === Shapes ===
    val shapeDefault = RoundedCornerShape(radiusDefault)
    val shapeSmall = RoundedCornerShape(radiusSmall)
    val shapePill = RoundedCornerShape(radiusPill)

    // === Padding (deterministic) ===
    val paddingXs = 4.dp
    val paddingSm = 8.dp
    val paddingMd = 12.dp
    val paddingLg = 16.dp
    val paddingXl = 24.dp
    val padding2xl = 32.dp
    val padding3xl = 48.dp

    // === Gap / Spacing (deterministic) ===
    val gapXs = 4.dp
    val gapSm = 8.dp
    val gapMd = 12.dp
    val gapLg = 16.dp
    val gapXl = 24.dp

    // === Border ===
    val borderWidth = 1.dp
    val borderWidthThick = 2.dp

    // === Icon registry ===
    val iconSm = 16.dp
    val iconMd = 20.dp
    val iconLg = 24.dp
    val iconXl = 36.dp
    val icon2xl = 48.dp

    // === Button heights ===
    val buttonHeight = 44.dp
    val buttonHeightSmall = 36.dp
    val buttonHeightTiny = 28.dp

    // === Top bar ===
    val topBarHeight = 56.dp

    // === Card dimensions ===
    val cardPadding = 24.dp
    val cardPaddingSmall = 16.dp

    // === Responsive layout ===
    private val digitBoxMaxSize = 48.dp
    private val keypadButtonMaxSize = 86.dp
    private val horizontalPaddingMax = 24.dp
    /**
     * Keypad is 4 rows by 3 columns and the code entry has 6 digit boxes. Gap counts below are
     * derived from these, so change the counts here only.
     */
    private const val KEYPAD_ROWS = 4
    private const val KEYPAD_COLS = 3
    private const val DIGIT_COUNT = 6
    private const val DIGIT_GAP_COUNT = DIGIT_COUNT - 1       // 5 gaps between 6 boxes
    private const val KEYPAD_COL_GAP_COUNT = KEYPAD_COLS - 1  // 2 gaps between 3 cols
    private const val KEYPAD_ROW_GAP_COUNT = KEYPAD_ROWS - 1  // 3 gaps between 4 rows

    /** 7% of the screen width, capped at the maximum horizontal padding. */
    @Composable
    fun responsiveHorizontalPadding(): Dp {
        // Read from the current configuration, so the value is recomputed on rotation or resize.
        val screenWidth = LocalConfiguration.current.screenWidthDp.dp
        return minOf(screenWidth * 0.07f, horizontalPaddingMax)
    }

    /** Responsive digit box size: fills available width, capped at the maximum box size. */
    @Composable
    fun responsiveDigitBoxSize(): Dp {
        val screenWidth = LocalConfiguration.current.screenWidthDp.dp
        val pad = responsiveHorizontalPadding()
        // Example at 360dp width: padding min(25.2, 24) = 24, then 360 - 48 - 5*8 = 272, and 272 /
        // 6 ≈ 45.3dp per box, under the 48dp cap.
        val available = screenWidth - pad * 2 - digitGap * DIGIT_GAP_COUNT
        return minOf(available / DIGIT_COUNT, digitBoxMaxSize)
    }

    /** Responsive keypad button size: fills available width, capped at the maximum button size. */
    @Composable
    fun responsiveKeypadButtonSize(): Dp {
        val screenWidth = LocalConfiguration.current.screenWidthDp.dp
        val pad = responsiveHorizontalPadding()
        // Example at 360dp width: 360 - 48 - 2*18 = 276, and 276 / 3 = 92dp, so the 86dp cap
        // applies.
        val available = screenWidth - pad * 2 - keypadColGap * KEYPAD_COL_GAP_COUNT
        return minOf(available / KEYPAD_COLS, keypadButtonMaxSize)
    }

    /** Scaled keypad row gap: proportional to current button size (defaults: 10dp) */
    @Composable
    fun responsiveKeypadRowGap(): Dp {
        // The scale is 1 whenever the button hits its cap, so the gap only shrinks on narrow
        // screens.
        val scale = responsiveKeypadButtonSize() / keypadButtonMaxSize
        return keypadRowGap * scale
    }

    /** Scaled keypad column gap: proportional to current button size (defaults: 18dp) */
    @Composable
    fun responsiveKeypadColGap(): Dp {
        val scale = responsiveKeypadButtonSize() / keypadButtonMaxSize
        return keypadColGap * scale
    }

    /** Scaled digit gap: proportional to current digit box size (default: 8dp) */
    @Composable
    fun responsiveDigitGap(): Dp {
        val scale = responsiveDigitBoxSize() / digitBoxMaxSize
        return digitGap * scale
    }

    // === Core gap values (used by responsive methods) ===
    private val digitGap = gapSm
    private val keypadColGap = 18.dp
    private val keypadRowGap = 10.dp
}
