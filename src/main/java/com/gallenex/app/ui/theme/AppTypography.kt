package com.gallenex.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles used by the UI. Each style carries its colour, since the screens draw on the dark
 * AppColors.bg and not on the Material surface; callers change it with copy(color = ...).
 */
object AppTypography {
    // === Headings ===
    val h1 = TextStyle(fontSize = 24.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold, color = AppColors.text)
    val h2 = TextStyle(fontSize = 18.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold, color = AppColors.text)
    val h3 = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold, color = AppColors.text)

    // === Body ===
    val body = TextStyle(fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal, color = AppColors.text)
    val bodyMuted = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal, color = AppColors.textMuted)
    val label = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium, color = AppColors.text)
    val smallMuted = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal, color = AppColors.textMuted)
    /**
     * Used for the token error line. Its 16 sp line height fits the fixed 20 dp box at the default
     * font scale.
     */
    val tiny = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal, color = AppColors.textMuted)
    val mini = TextStyle(fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium, color = AppColors.text)
    /**
     * Monospace, so that the vendor and product ids in the USB device lines line up.
     */
    val monoSmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontFamily = FontFamily.Monospace, color = AppColors.textMuted)

    // === Buttons ===
    val button = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
    /**
     * Unlike the other styles, the button styles set no colour; the text takes the colour of the
     * button that draws it.
     */
    val buttonSmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold)
}
