/*
 * Draws a themed, clickable button in one of three styles and exposes three shortcut composables
 * that each call it with a fixed style. The button's pressed state comes from its own interaction
 * source and drives both the animated background and, for the icon style, the content tint. The
 * small flag picks the smaller height, padding, icon size and text style together. Primary and
 * Secondary buttons size to their content, while Icon buttons are square and show only the icon.
 */
package com.gallenex.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography

/**
 * App button - primary/secondary/icon
 */
@Composable
fun AppButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    icon: ImageVector? = null,
    style: AppButtonStyle = AppButtonStyle.Primary,
    enabled: Boolean = true,
    small: Boolean = false,
    contentDescription: String? = null
) {
    // The remembered source is passed to clickable below, so isPressed tracks presses on this
    // button alone. With indication set to null, the colour change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val height = if (small) AppDimensions.buttonHeightSmall else AppDimensions.buttonHeight
    val paddingH = if (small) AppDimensions.paddingLg else AppDimensions.paddingXl
    val shape = RoundedCornerShape(AppDimensions.radiusDefault)

    // The background fades over 200 ms between its rest and pressed colours. Secondary and Icon
    // are transparent at rest and show bgHover only while held.
    val bgColor by animateColorAsState(
        targetValue = when (style) {
            AppButtonStyle.Primary -> if (isPressed) AppColors.primaryHover else AppColors.primary
            AppButtonStyle.Secondary -> if (isPressed) AppColors.bgHover else Color.Transparent
            AppButtonStyle.Icon -> if (isPressed) AppColors.bgHover else Color.Transparent
        },
        animationSpec = tween(200),
        label = "buttonBg"
    )

    val contentColor = when (style) {
        AppButtonStyle.Primary -> Color.White
        AppButtonStyle.Secondary -> AppColors.text
        // Only the icon style reacts to press in its content colour, going from textMuted to text.
        // Primary content is always white.
        AppButtonStyle.Icon -> if (isPressed) AppColors.text else AppColors.textMuted
    }

    val borderColor = when (style) {
        AppButtonStyle.Primary -> Color.Transparent
        AppButtonStyle.Secondary -> AppColors.border
        AppButtonStyle.Icon -> AppColors.border
    }

    // Order matters here. Clip comes before background, so the fill follows the rounded shape.
    // Alpha dims a disabled button to half, but it still draws. Clickable comes before padding, so
    // the padded area is also tappable.
    val buttonModifier = modifier
        .height(height)
        .then(
            if (style == AppButtonStyle.Icon) {
                // Setting size to the same value as height makes icon buttons square.
                Modifier.size(height)
            } else {
                Modifier.wrapContentWidth()
            }
        )
        .clip(shape)
        .background(bgColor)
        .border(AppDimensions.borderWidth, borderColor, shape)
        .alpha(if (enabled) 1f else 0.5f)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClick = onClick
        )
        .padding(
            horizontal = if (style == AppButtonStyle.Icon) 0.dp else paddingH,
            vertical = 0.dp
        )

    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null icon adds nothing to the row. The gapSm spacing only shows when both an icon
            // and text are present.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = contentDescription,
                    modifier = Modifier.size(
                        if (small) AppDimensions.iconMd else AppDimensions.iconLg
                    ),
                    tint = contentColor
                )
            }
            // Text passed with the Icon style is ignored, so that style never shows a label.
            if (text != null && style != AppButtonStyle.Icon) {
                Text(
                    text = text,
                    color = contentColor,
                    style = if (small) AppTypography.buttonSmall else AppTypography.button
                )
            }
        }
    }
}

/**
 * Primary button shortcut component
 */
@Composable
fun AppPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    small: Boolean = false
) {
    AppButton(
        onClick = onClick,
        modifier = modifier,
        text = text,
        icon = icon,
        style = AppButtonStyle.Primary,
        enabled = enabled,
        small = small
    )
}

/**
 * Secondary button shortcut component
 */
@Composable
fun AppSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    small: Boolean = false
) {
    AppButton(
        onClick = onClick,
        modifier = modifier,
        text = text,
        icon = icon,
        style = AppButtonStyle.Secondary,
        enabled = enabled,
        small = small
    )
}

/**
 * Icon button shortcut component
 */
@Composable
fun AppIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null
) {
    // Icon shortcut buttons are always small. They use the small height as their square side and
    // iconMd for the glyph.
    AppButton(
        onClick = onClick,
        modifier = modifier,
        icon = icon,
        style = AppButtonStyle.Icon,
        enabled = enabled,
        small = true,
        contentDescription = contentDescription
    )
}
