/*
 * Builds rounded card containers on top of a Column, laying out the caller's content from the
 * top-start corner inside a ColumnScope. AppCard applies its modifiers in a fixed order: clip,
 * background, an optional border, optional click handling, then inner padding. AppCardWithHeader
 * and AppOutlinedCard delegate to AppCard. AppCardWithHeader adds a title row, and AppOutlinedCard
 * fixes the colours. AppStatusCard maps a CardStatus to a background and border colour and builds
 * its own Column with the same shape and default padding.
 */
package com.gallenex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography

@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    backgroundColor: Color = AppColors.bgCard,
    borderColor: Color = Color.Transparent,
    padding: PaddingValues = PaddingValues(AppDimensions.paddingXl),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is shared by clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(AppDimensions.radiusDefault)
    // The interaction source is remembered so it survives recomposition, and it is only handed to
    // clickable.
    val interactionSource = remember { MutableInteractionSource() }

    // Modifier order matters here. Clip runs before background so the fill is rounded. Padding
    // comes last, so the background, border and click area all include the padded space.
    Column(
        modifier = modifier
            .clip(shape)
            .background(backgroundColor)
            .then(
                if (borderColor != Color.Transparent) {
                    // With the default Transparent colour this branch is skipped entirely, so no
                    // stroke is drawn at all.
                    Modifier.border(AppDimensions.borderWidth, borderColor, shape)
                } else {
                    Modifier
                }
            )
            .then(
                if (onClick != null) {
                    // Passing indication = null removes the visual press feedback, but taps still
                    // reach onClick.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick
                    )
                } else {
                    Modifier
                }
            )
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
fun AppCardWithHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: @Composable (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    AppCard(
        modifier = modifier,
    ) {
        // Because AppCard is called without onClick, header cards never handle clicks.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    style = AppTypography.h2,
                )
                // The small gap is added only together with a subtitle, so a title-only header has
                // no trailing space.
                if (subtitle != null) {
                    Spacer(modifier = Modifier.height(AppDimensions.gapXs))
                    Text(
                        text = subtitle,
                        style = AppTypography.bodyMuted,
                    )
                }
            }
            if (trailing != null) {
                trailing()
            }
        }
        // This fixed gap separates the header row from the caller's content.
        Spacer(modifier = Modifier.height(AppDimensions.gapMd))
        content()
    }
}

@Composable
fun AppStatusCard(
    status: CardStatus,
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(AppDimensions.paddingXl),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(AppDimensions.radiusDefault)

    // Info reuses the primary palette, while the other non-default states use their own light
    // fills.
    val backgroundColor = when (status) {
        CardStatus.Default -> AppColors.bgCard
        CardStatus.Success -> AppColors.successLight
        CardStatus.Error -> AppColors.errorLight
        CardStatus.Warning -> AppColors.warningLight
        CardStatus.Info -> AppColors.primaryLight
    }

    val borderColor = when (status) {
        CardStatus.Default -> Color.Transparent
        CardStatus.Success -> AppColors.successBorder
        CardStatus.Error -> AppColors.errorBorder
        CardStatus.Warning -> AppColors.warningBorder
        CardStatus.Info -> AppColors.primaryBorder
    }

    // Unlike AppCard, this border is always applied, and for Default it is drawn with Transparent.
    // No click handling is offered.
    Column(
        modifier = modifier
            .clip(shape)
            .background(backgroundColor)
            .border(AppDimensions.borderWidth, borderColor, shape)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
fun AppOutlinedCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(AppDimensions.paddingXl),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Passing AppColors.border goes through AppCard's conditional border branch, so the outline
    // appears whenever that colour is not Transparent.
    AppCard(
        modifier = modifier,
        backgroundColor = AppColors.bgCard,
        borderColor = AppColors.border,
        padding = padding,
        onClick = onClick,
        content = content
    )
}
