/*
 * Renders the app's header bars as rows of optional pieces: a back button, a logo, a title with an
 * optional suffix and subtitle, and caller-supplied actions. AppTopBar does all of the layout.
 * AppTopBarWithBack and AppSimpleTopBar only forward a subset of their parameters to it, so any
 * change to AppTopBar shows up in both. AppOverlayTopBar builds its own row, with no background,
 * border or title. Each optional piece appears only when its parameters are set.
 */
package com.gallenex.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.gallenex.app.R
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography

/**
 * Gallenex TopBar — header/app bar component.
 */
@Composable
fun AppTopBar(
    title: String,
    modifier: Modifier = Modifier,
    titleSuffix: String? = null,
    titleSuffixColor: Color = AppColors.success,
    subtitle: String? = null,
    largeTitle: Boolean = false,
    showLogo: Boolean = false,
    onLogoTap: (() -> Unit)? = null,
    navigationIcon: ImageVector? = null,
    onNavigationClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // background and drawBehind come before both paddings, so the card colour and bottom border
    // cover the padded area and the status-bar inset. statusBarsPadding comes last and adds the
    // inset inside the padding, which pushes only the content below the status bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.bgCard)
            .drawBehind {
                // The line runs across the full width at y = size.height, the bar's bottom edge.
                // The stroke is centred on that edge, so part of its width falls outside the bar's
                // bounds.
                drawLine(
                    color = AppColors.border,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = AppDimensions.borderWidth.toPx()
                )
            }
            .padding(horizontal = AppDimensions.paddingXl, vertical = AppDimensions.paddingLg)
            .statusBarsPadding(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Navigation icon (optional)
        if (navigationIcon != null && onNavigationClick != null) {
            // The button and its spacer appear only when both the icon and the callback are
            // non-null. Passing an icon without onNavigationClick shows nothing. The description
            // is always "Back", whatever icon is passed.
            AppIconButton(
                icon = navigationIcon,
                onClick = onNavigationClick,
                contentDescription = "Back"
            )
            Spacer(modifier = Modifier.width(AppDimensions.gapMd))
        }

        // App logo (optional), tappable without ripple when onLogoTap is set
        if (showLogo) {
            // remember keeps one interaction source across recompositions. It is created whenever
            // the logo shows, even when onLogoTap is null and nothing uses it.
            val logoInteractionSource = remember { MutableInteractionSource() }
            Image(
                painter = painterResource(id = R.drawable.app_icon_rounded),
                contentDescription = "Gallenex Logo",
                modifier = Modifier
                    .size(50.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .then(
                        if (onLogoTap != null) {
                            // indication = null removes the visual press feedback, but taps are
                            // still delivered to onLogoTap.
                            Modifier.clickable(
                                interactionSource = logoInteractionSource,
                                indication = null
                            ) {
                                onLogoTap()
                            }
                        } else {
                            // With no callback, an empty Modifier leaves the logo non-interactive.
                            Modifier
                        }
                    )
            )
            Spacer(modifier = Modifier.width(AppDimensions.gapMd))
        }

        // weight(1f) gives the title column all the width left after the icon, logo and actions.
        // That is what pushes the actions row to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // largeTitle picks the title size: true gives h1, false gives h2.
                Text(
                    text = title,
                    style = if (largeTitle) AppTypography.h1 else AppTypography.h2
                )
                if (titleSuffix != null) {
                    Spacer(modifier = Modifier.width(6.dp))
                    // The suffix uses the same size as the title, recoloured. For example,
                    // largeTitle = true with the default colour gives h1 in AppColors.success.
                    Text(
                        text = titleSuffix,
                        style = if (largeTitle) AppTypography.h1.copy(color = titleSuffixColor) else AppTypography.h2.copy(color = titleSuffixColor)
                    )
                }
            }
            // Only null hides the subtitle. An empty string still adds a Text.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = AppTypography.monoSmall
                )
            }
        }

        // Actions
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapSm),
            verticalAlignment = Alignment.Top
        ) {
            // actions runs in RowScope, so callers can use modifiers such as weight. Items are
            // gapSm apart and aligned to the top.
            actions()
        }
    }
}

/**
 * AppTopBar with back button.
 */
@Composable
fun AppTopBarWithBack(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The back button always shows here, because the icon is fixed and onBack is required. The
    // logo, suffix and subtitle keep their AppTopBar defaults.
    AppTopBar(
        title = title,
        modifier = modifier,
        navigationIcon = Icons.Default.ArrowBack,
        onNavigationClick = onBack,
        actions = actions
    )
}

/**
 * Simple TopBar without navigation icon.
 */
@Composable
fun AppSimpleTopBar(
    title: String,
    modifier: Modifier = Modifier,
    titleSuffix: String? = null,
    titleSuffixColor: Color = AppColors.success,
    subtitle: String? = null,
    largeTitle: Boolean = false,
    showLogo: Boolean = false,
    onLogoTap: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // Forwards every parameter except the navigation pair, so this bar never shows a back button.
    AppTopBar(
        title = title,
        modifier = modifier,
        titleSuffix = titleSuffix,
        titleSuffixColor = titleSuffixColor,
        subtitle = subtitle,
        largeTitle = largeTitle,
        showLogo = showLogo,
        onLogoTap = onLogoTap,
        actions = actions
    )
}

/**
 * TopBar for the overlay screen, without background or title.
 */
@Composable
fun AppOverlayTopBar(
    modifier: Modifier = Modifier,
    navigationIcon: ImageVector? = Icons.Default.ArrowBack,
    onNavigationClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // SpaceBetween places the navigation slot at the start and the actions row at the end.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AppDimensions.paddingLg, vertical = AppDimensions.paddingMd)
            .statusBarsPadding(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // navigationIcon defaults to ArrowBack but onNavigationClick defaults to null. By default,
        // then, no button is drawn and the spacer below is used instead.
        if (navigationIcon != null && onNavigationClick != null) {
            AppIconButton(
                icon = navigationIcon,
                onClick = onNavigationClick,
                contentDescription = "Back"
            )
        } else {
            // The placeholder keeps two children in the SpaceBetween row. With only one child, the
            // actions would be laid out at the start instead of the end.
            Spacer(modifier = Modifier.width(AppDimensions.buttonHeightSmall))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapSm),
            verticalAlignment = Alignment.Top
        ) {
            // The actions get the same gapSm spacing and top alignment as in AppTopBar.
            actions()
        }
    }
}
