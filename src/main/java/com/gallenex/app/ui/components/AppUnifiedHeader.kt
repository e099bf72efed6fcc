/*
 * Draws a full-width app header: an optional back button and logo, a title with an optional
 * coloured suffix and subtitle, and a trailing menu button. The only local state is whether the
 * menu is open. Tapping the menu button sets it, which composes AppSettingsDialog. The kiosk,
 * version, update, unpair, reboot and device-status parameters are not used by the header itself;
 * they are handed unchanged to that dialog, together with a dismiss callback that clears the flag.
 */
package com.gallenex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import com.gallenex.app.BuildConfig
import com.gallenex.app.R
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography

@Composable
fun AppUnifiedHeader(
    title: String, modifier: Modifier = Modifier, titleSuffix: String? = null, titleSuffixColor: Color = AppColors.success, subtitle: String? = null, largeTitle: Boolean = false, showLogo: Boolean = false, showBackButton: Boolean = false, onBack: (() -> Unit)? = null, isKioskMode: Boolean = false, currentVersionCode: Int = BuildConfig.VERSION_CODE, currentVersionName: String = BuildConfig.VERSION_NAME, otaVersionCode: Int = 0, isOtaEnabled: Boolean = false, isUpdateAvailable: Boolean = false, isUpdating: Boolean = false, onTriggerUpdate: () -> Unit = {}, onUnpair: (() -> Unit)? = null, onRemoveKioskMode: () -> Unit = {}, onRebootDevice: () -> Unit = {}, onDeviceStatus: (() -> Unit)? = null
) {
    // Held with remember, so it survives recomposition but resets to closed when the header leaves
    // the composition.
    var showMenuDialog by remember { mutableStateOf(false) }
    // Read here during composition and captured by the drawBehind lambda below, so the draw phase
    // uses this value.
    val borderColor = AppColors.border

    Row(
        // Bottom border line drawn behind the header background
        modifier = modifier.fillMaxWidth().background(AppColors.bgCard).drawBehind {
                // Modifier order matters: background and this line come before the padding calls,
                // so they span the padded area, including the status-bar inset. The line runs
                // along the bottom edge (y = size.height), and the dp width is converted to pixels
                // in draw scope.
                drawLine(color = borderColor, start = Offset(0f, size.height), end = Offset(size.width, size.height), strokeWidth = AppDimensions.borderWidth.toPx())
            }.padding(horizontal = AppDimensions.paddingXl, vertical = AppDimensions.paddingLg).statusBarsPadding(), verticalAlignment = Alignment.CenterVertically
    ) {
        // Needs both the flag and a callback: showBackButton = true with onBack = null shows no
        // button and no spacer.
        if (showBackButton && onBack != null) {
            AppIconButton(icon = Icons.Default.ArrowBack, onClick = onBack, contentDescription = "Back")
            Spacer(Modifier.width(AppDimensions.gapMd))
        }
        if (showLogo) {
            Image(painterResource(R.drawable.app_icon_rounded), contentDescription = "Gallenex Logo", modifier = Modifier.size(50.dp).clip(RoundedCornerShape(12.dp)))
            Spacer(Modifier.width(AppDimensions.gapMd))
        }
        // Weight 1f gives the text column all remaining width, which pushes the menu button to the
        // far end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = title, style = if (largeTitle) AppTypography.h1 else AppTypography.h2)
                if (titleSuffix != null) {
                    Spacer(Modifier.width(6.dp))
                    // The suffix uses the same heading style as the title (h1 or h2) but with
                    // titleSuffixColor, which defaults to AppColors.success.
                    Text(text = titleSuffix, style = if (largeTitle) AppTypography.h1.copy(color = titleSuffixColor) else AppTypography.h2.copy(color = titleSuffixColor))
                }
            }
            if (subtitle != null) {
                Text(text = subtitle, style = AppTypography.monoSmall)
            }
        }
        // Only opens the dialog; the actions themselves are reached through AppSettingsDialog.
        AppIconButton(icon = Icons.Default.MoreVert, onClick = { showMenuDialog = true }, contentDescription = "Menu")
    }
    // Composed after the Row, not inside it, and only while the flag is true.
    if (showMenuDialog) {
        // onDismiss clears the flag, so the dialog leaves the composition on the next
        // recomposition.
        AppSettingsDialog(onDismiss = { showMenuDialog = false }, isKioskMode = isKioskMode, currentVersionCode = currentVersionCode, currentVersionName = currentVersionName, otaVersionCode = otaVersionCode, isOtaEnabled = isOtaEnabled, isUpdateAvailable = isUpdateAvailable, isUpdating = isUpdating, onTriggerUpdate = onTriggerUpdate, onUnpair = onUnpair, onRemoveKioskMode = onRemoveKioskMode, onRebootDevice = onRebootDevice, onDeviceStatus = onDeviceStatus)
    }
}
