/*
 * Wraps content in MaterialTheme with one of two Material 3 color schemes. Each scheme overrides
 * only primary, secondary and tertiary, and every other role keeps the library's defaults.
 */
package com.gallenex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF1890FF),
    secondary = Color(0xFF52C41A),
    tertiary = Color(0xFFFA8C16)
)

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF4DA6FF),
    secondary = Color(0xFF81C784),
    tertiary = Color(0xFFFFB366)
)

/**
 * darkTheme defaults to the system setting, so a caller can force either scheme by passing a value
 * explicitly.
 */
@Composable
fun TimelapseTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content
    )
}
