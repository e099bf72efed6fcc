/*
 * Defines fixed Compose Color constants as 0xAARRGGBB literals. It groups solid core and neutral
 * colors, plus translucent fills and borders that reuse the core RGB values at lower alpha.
 */
package com.gallenex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color values used by the UI.
 */
object AppColors {
    // === Core palette (solid) ===
    val primary = Color(0xFF0EA5E9)
    val primaryHover = Color(0xFF0284C7)
    val success = Color(0xFF22C55E)
    val error = Color(0xFFEF4444)
    val warning = Color(0xFFF59E0B)

    // === Neutral & UI (solid) ===
    val bg = Color(0xFF0F172A)
    val bgCard = Color(0xFF1E293B)
    val bgHover = Color(0xFF334155)
    val text = Color(0xFFF8FAFC)
    val textMuted = Color(0xFF94A3B8)
    val textDisabled = Color(0xFF64748B)
    /**
     * Same ARGB value as bgHover, so each must be edited separately.
     */
    val border = Color(0xFF334155)

    // === Semi-transparent variants ===
    val primaryLight = Color(0x1A0EA5E9)
    /**
     * The top byte is alpha: 0x1A is 26/255, about 10% opaque, while successLight uses 0x33, about
     * 20%.
     */
    val successLight = Color(0x3322C55E)
    val errorLight = Color(0x1AEF4444)
    val warningLight = Color(0x1AF59E0B)

    /**
     * The border alphas are 0x33 (about 20%) and 0x4D (about 30%), so each border is more opaque
     * than its matching fill.
     */
    val primaryBorder = Color(0x330EA5E9)
    val successBorder = Color(0x4D22C55E)
    val errorBorder = Color(0x4DEF4444)
    val warningBorder = Color(0x4DF59E0B)
}
