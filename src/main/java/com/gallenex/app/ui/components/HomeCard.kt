/*
 * Draws a tappable home-screen card in either a horizontal row or a square tile, built from the
 * same inputs. One remembered interaction source feeds both the click handler and the pressed
 * state. That pressed state then drives two animated colors and the border color. The alert,
 * warning and success flags pick one accent in that priority order, and the accent tints the icon,
 * its circle and the square layout's badge. Because the click has no indication, these color
 * changes are the only press feedback.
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography

// ---- HomeCard ---------------------------------------------------------------
//
// Clickable card with a press animation and an icon in a colored circle.
//
// - fullWidth = true  → row with icon, title/subtitle and an optional trailing action
// - fullWidth = false → square card with centered content and the subtitle in a badge
// - isAlert / isWarning / isSuccess → highlight color (error / warning / success);
//   otherwise, the primary color
// ---

@Composable
fun HomeCard(
    title: String,
    icon: ImageVector? = null,
    iconPainter: Painter? = null,
    description: String? = null,
    subtitle: String? = null,
    isAlert: Boolean = false,
    isWarning: Boolean = false,
    isSuccess: Boolean = false,
    fullWidth: Boolean = false,
    trailingAction: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition. Passing it to clickable lets that
    // modifier's press events reach isPressed.
    val interactionSource = remember { MutableInteractionSource() }
    // Becomes true while a pointer is held on the card. Each change recomposes the card with new
    // animation targets.
    val isPressed by interactionSource.collectIsPressedAsState()
    // The same shape is used for clipping and for the border, so the filled background and the
    // outline share rounded corners.
    val shape = RoundedCornerShape(AppDimensions.radiusLarge)

    // Fades between bgCard and bgHover over 200 ms each time isPressed flips, instead of jumping.
    val containerColor by animateColorAsState(
        targetValue = if (isPressed) AppColors.bgHover else AppColors.bgCard,
        animationSpec = tween(200),
        label = "cardBg"
    )
    
    // The order of the when gives precedence. For example, isAlert and isSuccess both true gives
    // the error color. Pressing doubles the alpha: 0.15 to 0.3 for status colors, and 0.1 to 0.2
    // for primary.
    val iconBgColor by animateColorAsState(
        targetValue = when {
            isAlert   -> AppColors.error.copy(alpha = if (isPressed) 0.3f else 0.15f)
            isWarning -> AppColors.warning.copy(alpha = if (isPressed) 0.3f else 0.15f)
            isSuccess -> AppColors.success.copy(alpha = if (isPressed) 0.3f else 0.15f)
            else      -> AppColors.primary.copy(alpha = if (isPressed) 0.2f else 0.1f)
        },
        animationSpec = tween(200),
        label = "iconBg"
    )

    // Unlike the two colors above, the border switches at once with no animation.
    val borderColor = if (isPressed) AppColors.primaryBorder else AppColors.border
    // Uses the same precedence as iconBgColor, so the icon tint and its circle always share one
    // hue, with the tint at full opacity.
    val accentColor = when {
        isAlert   -> AppColors.error
        isWarning -> AppColors.warning
        isSuccess -> AppColors.success
        else      -> AppColors.primary
    }
    val textColor = AppColors.text
    // Only isAlert changes this color; warning and success keep textMuted. It colors the row's
    // subtitle and the square card's description.
    val descriptionColor = when {
        isAlert -> AppColors.error
        else -> AppColors.textMuted
    }

    // Both branches use the same clip, background, border, clickable and padding chain; only the
    // square branch adds aspectRatio.
    if (fullWidth) {
        // Clip comes before background so the fill is rounded. Clickable comes before padding so
        // the padded area also responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(containerColor)
                .border(AppDimensions.borderWidth, borderColor, shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
                .padding(AppDimensions.paddingLg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)
        ) {
            // Row layout uses a 40 dp circle holding a 20 dp icon.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(iconBgColor),
                contentAlignment = Alignment.Center
            ) {
                // The painter is checked first, so if both are given the vector is ignored. If
                // neither is given, only the colored circle shows.
                when {
                    iconPainter != null -> Icon(
                        painter = iconPainter,
                        contentDescription = title,
                        modifier = Modifier.size(20.dp),
                        tint = accentColor
                    )
                    icon != null -> Icon(
                        imageVector = icon,
                        contentDescription = title,
                        modifier = Modifier.size(20.dp),
                        tint = accentColor
                    )
                }
            }
            
            // weight(1f) takes all width left after the icon and any trailing action, which pushes
            // the trailing action to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = AppTypography.body.copy(color = textColor))
                if (subtitle != null) {
                    // In this layout the subtitle is plain text in descriptionColor. The
                    // description parameter is not shown in the row at all.
                    Text(subtitle, style = AppTypography.bodyMuted.copy(color = descriptionColor))
                }
            }
            
            // When null, nothing is added and the text column ends the row.
            trailingAction?.invoke()
        }
    } else {
        // aspectRatio(1f) makes the height equal the full available width, giving a square tile.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(shape)
                .background(containerColor)
                .border(AppDimensions.borderWidth, borderColor, shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
                .padding(AppDimensions.paddingLg),
            contentAlignment = Alignment.Center
        ) {
            // fillMaxSize inside the padded box, with a centered arrangement, centers the whole
            // stack vertically in the square.
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Square layout uses a larger 72 dp circle holding a 36 dp icon.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(iconBgColor),
                    contentAlignment = Alignment.Center
                ) {
                    // Same precedence as the row: the painter wins over the vector, and with
                    // neither the circle is left empty.
                    when {
                        iconPainter != null -> Icon(
                            painter = iconPainter,
                            contentDescription = title,
                            modifier = Modifier.size(36.dp),
                            tint = accentColor
                        )
                        icon != null -> Icon(
                            imageVector = icon,
                            contentDescription = title,
                            modifier = Modifier.size(36.dp),
                            tint = accentColor
                        )
                    }
                }
                
                // Separates the icon circle from the title by gapLg.
                Spacer(Modifier.height(AppDimensions.gapLg))
                
                Text(
                    text = title,
                    style = AppTypography.h2.copy(color = textColor),
                    textAlign = TextAlign.Center
                )
                
                if (description != null) {
                    // The spacer is added only together with the description, so no empty gap
                    // remains when it is null.
                    Spacer(Modifier.height(AppDimensions.gapXs))
                    Text(
                        text = description,
                        style = AppTypography.body.copy(color = descriptionColor),
                        textAlign = TextAlign.Center
                    )
                }
                
                // A non-null subtitle here becomes a small rounded badge rather than a text line.
                if (subtitle != null) {
                    Spacer(Modifier.height(AppDimensions.gapSm))
                    // The badge background follows the same flag precedence at a fixed alpha that
                    // ignores press: 0.2 for status colors and 0.15 for primary.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(AppDimensions.radiusSmall))
                            .background(
                                when {
                                    isAlert   -> AppColors.error.copy(alpha = 0.2f)
                                    isWarning -> AppColors.warning.copy(alpha = 0.2f)
                                    isSuccess -> AppColors.success.copy(alpha = 0.2f)
                                    else      -> AppColors.primary.copy(alpha = 0.15f)
                                }
                            )
                            .padding(
                                horizontal = AppDimensions.paddingSm,
                                vertical = AppDimensions.paddingXs
                            )
                    ) {
                        // Badge text uses the normal text color, not the accent or
                        // descriptionColor, so it reads against the tinted badge.
                        Text(
                            text = subtitle,
                            style = AppTypography.mini.copy(color = textColor)
                        )
                    }
                }
            }
        }
    }
}
