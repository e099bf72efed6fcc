/*
 * Renders status badges in Compose: a pill-shaped text badge, a round dot, and a row that pairs
 * the dot with a label. Colors come from a when over BadgeVariant. Only the Syncing variant
 * animates, pulsing its opacity through an infinite transition remembered inside the composable.
 * AppStatusIndicator builds on AppStatusDot, and the connection and capture helpers turn a boolean
 * into text and a variant before delegating to AppBadge.
 */
package com.gallenex.app.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography

/**
 * Status badge components.
 *
 * Uses mini text inside a pill shape with colored background.
 */

/**
 * A small status badge (pill shape) displaying text with a semantic color.
 *
 * @param text The badge label text
 * @param variant Color variant: Default, Primary, Success, Warning, Error, Syncing
 * @param modifier Modifier to apply to the badge
 */
@Composable
fun AppBadge(
    text: String,
    variant: BadgeVariant = BadgeVariant.Default,
    modifier: Modifier = Modifier
) {
    // Destructures a Triple into background, text and border colors. Syncing reuses Primary's
    // colors, so only the pulse tells the two apart. Because the when is used as a value with no
    // else branch, a new BadgeVariant case will not compile until it is handled here.
    val (bgColor, textColor, borderColor) = when (variant) {
        BadgeVariant.Default -> Triple(AppColors.bgHover, AppColors.textMuted, AppColors.border)
        BadgeVariant.Primary -> Triple(AppColors.primaryLight, AppColors.primary, AppColors.primaryBorder)
        BadgeVariant.Success -> Triple(AppColors.successLight, AppColors.success, AppColors.successBorder)
        BadgeVariant.Warning -> Triple(AppColors.warningLight, AppColors.warning, AppColors.warningBorder)
        BadgeVariant.Error -> Triple(AppColors.errorLight, AppColors.error, AppColors.errorBorder)
        BadgeVariant.Syncing -> Triple(AppColors.primaryLight, AppColors.primary, AppColors.primaryBorder)
    }

    // Syncing variant uses a pulsing opacity animation
    val alpha = if (variant == BadgeVariant.Syncing) {
        // The transition is remembered inside a conditional branch, so moving into or out of
        // Syncing adds or removes it from composition. Re-entering Syncing restarts the pulse from
        // 1f.
        val infiniteTransition = rememberInfiniteTransition(label = "pulse")
        // Opacity runs from 1f down to 0.5f over 800 ms, then reverses, so one full fade-out and
        // fade-in cycle takes 1.6 s.
        val pulseAlpha by infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 0.5f,
            animationSpec = infiniteRepeatable(
                animation = tween(800),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pulseAlpha"
        )
        pulseAlpha
    } else {
        1f
    }

    // The caller's modifier comes first, so its size or padding sits outside the badge styling.
    // Alpha fades the whole badge, border included. Clipping before background keeps the fill
    // inside the pill corners. Padding comes last, so it insets the text inside the border.
    Box(
        modifier = modifier
            .alpha(alpha)
            .clip(AppDimensions.shapePill)
            .background(bgColor)
            .border(
                width = AppDimensions.borderWidth,
                color = borderColor,
                shape = AppDimensions.shapePill
            )
            .padding(
                horizontal = AppDimensions.paddingMd,
                vertical = AppDimensions.paddingXs
            )
    ) {
        Text(
            text = text,
            style = AppTypography.mini.copy(color = textColor)
        )
    }
}

/**
 * A colored indicator dot used in status indicators.
 *
 * @param variant Color variant
 * @param modifier Modifier
 * @param size Diameter in dp
 */
@Composable
fun AppStatusDot(
    variant: BadgeVariant = BadgeVariant.Default,
    modifier: Modifier = Modifier,
    size: Int = 8
) {
    // Each variant uses only its strong text color here; the dot has no light fill or border.
    val color = when (variant) {
        BadgeVariant.Default -> AppColors.textMuted
        BadgeVariant.Primary -> AppColors.primary
        BadgeVariant.Success -> AppColors.success
        BadgeVariant.Warning -> AppColors.warning
        BadgeVariant.Error -> AppColors.error
        BadgeVariant.Syncing -> AppColors.primary
    }

    val isPulsing = variant == BadgeVariant.Syncing

    // Only the syncing variant pulses
    val dotAlpha = if (isPulsing) {
        // The dot pulses faster and deeper than the badge: from 1f to 0.3f in 600 ms each way.
        val infiniteTransition = rememberInfiniteTransition(label = "dotPulse")
        val pulseAlpha by infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 0.3f,
            animationSpec = infiniteRepeatable(
                animation = tween(600),
                repeatMode = RepeatMode.Reverse
            ),
            label = "dotPulseAlpha"
        )
        pulseAlpha
    } else {
        1f
    }

    // The size Int is converted with dp, so the default 8 gives an 8 dp circle. Clip comes before
    // background so the fill is drawn as a circle rather than a square.
    Box(
        modifier = modifier
            .size(size.dp)
            .alpha(dotAlpha)
            .clip(CircleShape)
            .background(color)
    )
}

/**
 * A status indicator row: dot + label.
 *
 * @param label The status text
 * @param variant Color variant
 * @param modifier Modifier
 */
@Composable
fun AppStatusIndicator(
    label: String,
    variant: BadgeVariant = BadgeVariant.Default,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot keeps its default 8 dp size, which callers of the indicator cannot change. The
        // label is not tinted by the variant; it uses the tiny style as-is.
        AppStatusDot(variant = variant)
        Text(
            text = label,
            style = AppTypography.tiny
        )
    }
}

/**
 * Convenience composables for common status scenarios.
 */

@Composable
fun AppConnectionBadge(
    isConnected: Boolean,
    modifier: Modifier = Modifier,
    connectedText: String = "Connected",
    disconnectedText: String = "Disconnected"
) {
    // True shows connectedText with Success colors; false shows disconnectedText with Error
    // colors.
    AppBadge(
        text = if (isConnected) connectedText else disconnectedText,
        variant = if (isConnected) BadgeVariant.Success else BadgeVariant.Error,
        modifier = modifier
    )
}

@Composable
fun AppCaptureBadge(
    isCapturing: Boolean,
    modifier: Modifier = Modifier
) {
    // Capturing maps to Syncing, so an active capture badge pulses. Idle uses the muted Default
    // colors, and both labels are fixed strings.
    AppBadge(
        text = if (isCapturing) "Capturing" else "Idle",
        variant = if (isCapturing) BadgeVariant.Syncing else BadgeVariant.Default,
        modifier = modifier
    )
}
