/*
 * Builds the app's settings dialog in Compose and swaps it with one of two confirmation dialogs,
 * for reboot or for kiosk removal. AppSettingsDialog keeps two remembered flags that pick which
 * dialog is composed; tapping the reboot or kiosk-removal row sets a flag, and confirming or
 * cancelling clears it. Each row is drawn by SettingsOption, which works out its colours, whether
 * it can be tapped, and whether it shows a spinner from the flags it receives. Most actions go to
 * caller callbacks, but Device Settings starts the system settings Activity directly. Rows whose
 * nullable callbacks are null are not shown.
 */
package com.gallenex.app.ui.components

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PhonelinkSetup
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.gallenex.app.BuildConfig
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography

/**
 * App settings dialog with update, unpair, and reboot options.
 *
 * @param onDismiss Callback to dismiss dialog
 * @param isKioskMode Whether kiosk mode is active
 * @param currentVersionCode Current app version code
 * @param currentVersionName Current app version name
 * @param otaVersionCode Available OTA update version code
 * @param isOtaEnabled Whether OTA updates are enabled
 * @param isUpdateAvailable Whether an update is available
 * @param isUpdating Whether an update is in progress
 * @param onTriggerUpdate Callback to trigger OTA update
 * @param onUnpair Callback to unpair from token (null to hide option)
 * @param onRemoveKioskMode Callback to remove kiosk mode
 * @param onRebootDevice Callback to reboot device
 * @param onDeviceStatus Callback to show device status (null to hide option)
 */
@Composable
fun AppSettingsDialog(
    onDismiss: () -> Unit,
    isKioskMode: Boolean = false,
    currentVersionCode: Int = BuildConfig.VERSION_CODE,
    currentVersionName: String = BuildConfig.VERSION_NAME,
    otaVersionCode: Int = 0,
    isOtaEnabled: Boolean = false,
    isUpdateAvailable: Boolean = false,
    isUpdating: Boolean = false,
    onTriggerUpdate: () -> Unit = {},
    onUnpair: (() -> Unit)? = null,
    onRemoveKioskMode: () -> Unit = {},
    onRebootDevice: () -> Unit = {},
    onDeviceStatus: (() -> Unit)? = null
) {
    // Read here during composition because the Device Settings click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Both flags start false, so the settings list appears first; remember keeps them across
    // recompositions while this composable stays in the tree.
    var showRebootConfirm by remember { mutableStateOf(false) }
    var showRemoveKioskConfirm by remember { mutableStateOf(false) }

    // Only one dialog is composed at a time, and the reboot confirmation wins if both flags were
    // set. While a confirmation is up, the settings dialog leaves composition. Cancelling only
    // clears the flag and never calls onDismiss, so the user returns to the settings list.
    if (showRebootConfirm) {
        // The flag is cleared before onRebootDevice runs, so if the callback returns without
        // rebooting, the settings list is shown again.
        RebootConfirmDialog(
            onConfirm = {
                showRebootConfirm = false
                onRebootDevice()
            },
            onDismiss = { showRebootConfirm = false }
        )
    } else if (showRemoveKioskConfirm) {
        // Same pattern as the reboot branch: the flag is cleared first, then onRemoveKioskMode is
        // called.
        RemoveKioskConfirmDialog(
            onConfirm = {
                showRemoveKioskConfirm = false
                onRemoveKioskMode()
            },
            onDismiss = { showRemoveKioskConfirm = false }
        )
    } else {
        // There is no confirm action. Close, back, and tapping outside all route to onDismiss.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    // The Close button is placed in the dismissButton slot because the confirm
                    // slot is left empty.
                    Text("Close")
                }
            },
            title = {
                Text(
                    text = "Settings",
                    style = AppTypography.h3
                )
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)
                ) {
                    // Android Settings (kiosk mode only)
                    if (isKioskMode) {
                        // onDismiss is called before the Activity starts, so the dialog is gone on
                        // return. FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called
                        // from a context that is not an Activity.
                        SettingsOption(
                            icon = Icons.Filled.PhonelinkSetup,
                            title = "Device Settings",
                            description = "All system settings",
                            onClick = {
                                onDismiss()
                                val intent = Intent(Settings.ACTION_SETTINGS)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                            }
                        )
                    }

                    // Update App
                    val updateTitle = if (isUpdateAvailable) "Update Available" else "Update App"
                    // Branch order sets precedence. While updating, the text reads "Downloading
                    // update..." even if an update is flagged. With an update available, name
                    // "1.4" and otaVersionCode 27 give "v1.4 → 27". With OTA disabled and nothing
                    // pending, it reads "OTA updates disabled".
                    val updateDescription = when {
                        isUpdating -> "Downloading update..."
                        isUpdateAvailable -> "v$currentVersionName → $otaVersionCode"
                        !isOtaEnabled -> "OTA updates disabled"
                        else -> "v$currentVersionName"
                    }
                    // The suffix appears only when OTA is on, nothing is pending, and nothing is
                    // downloading. For example, name "1.4" then shows "v1.4 - Up to date", with
                    // the suffix in the success colour.
                    val updateSuffix = if (!isUpdating && !isUpdateAvailable && isOtaEnabled) {
                        "Up to date"
                    } else null

                    // The row is tappable only when an update is available and none is running.
                    // The spinner replaces the icon while downloading, and the accent colour marks
                    // a pending update.
                    SettingsOption(
                        icon = Icons.Filled.Autorenew,
                        title = updateTitle,
                        description = updateDescription,
                        descriptionSuffix = updateSuffix,
                        descriptionSuffixColor = AppColors.success,
                        onClick = {
                            if (isUpdateAvailable && !isUpdating) {
                                // Reached only in the same state that makes the row enabled, so a
                                // tap cannot start a second download.
                                onTriggerUpdate()
                            }
                        },
                        enabled = isUpdateAvailable && !isUpdating,
                        showProgress = isUpdating,
                        accentColor = if (isUpdateAvailable) AppColors.primary else null
                    )

                    // Unpair option (inside scrollable content)
                    onUnpair?.let { unpair ->
                        SettingsOption(
                            icon = Icons.Outlined.LinkOff,
                            title = "Unpair Token",
                            description = "Unlink from this view token",
                            onClick = {
                                onDismiss()
                                unpair()
                            }
                        )
                    }

                    // Device Status (before kiosk options)
                    onDeviceStatus?.let { showStatus ->
                        SettingsOption(
                            icon = Icons.Outlined.Info,
                            title = "Device Status",
                            description = "Battery, storage, network details",
                            onClick = {
                                onDismiss()
                                showStatus()
                            }
                        )
                    }

                    // Reboot option (kiosk mode only)
                    if (isKioskMode) {
                        // This row only opens the confirmation; onRebootDevice runs only from the
                        // confirm button.
                        SettingsOption(
                            icon = Icons.Filled.RestartAlt,
                            title = "Reboot Device",
                            description = "Gallenex will restart in kiosk mode",
                            onClick = { showRebootConfirm = true }
                        )
                    }

                    // Remove Kiosk Mode option (kiosk mode only)
                    if (isKioskMode) {
                        // isDanger switches the row to the error colours.
                        SettingsOption(
                            icon = Icons.Filled.LockOpen,
                            title = "Remove Kiosk Mode",
                            description = "Allows app reinstall via USB",
                            onClick = { showRemoveKioskConfirm = true },
                            isDanger = true
                        )
                    }
                }
            },
            containerColor = AppColors.bgCard
        )
    }
}

/**
 * Draws one tappable settings row: an icon or spinner, a title, and a description with an optional
 * coloured suffix. Its colours follow a fixed precedence of danger, then accent, then enabled
 * state.
 */
@Composable
private fun SettingsOption(
    icon: ImageVector,
    title: String,
    description: String,
    descriptionSuffix: String? = null,
    descriptionSuffixColor: Color? = null,
    onClick: () -> Unit,
    enabled: Boolean = true,
    isDanger: Boolean = false,
    showProgress: Boolean = false,
    accentColor: Color? = null
) {
    // A danger row gets a faint error tint at 10% alpha; other rows use the card background so
    // they blend into the dialog.
    val containerColor = when {
        isDanger -> AppColors.error.copy(alpha = 0.1f)
        else -> AppColors.bgCard
    }
    val borderColor = when {
        isDanger -> AppColors.errorBorder
        else -> AppColors.border
    }
    // An accent colour beats the enabled state. So the update row keeps its primary-coloured title
    // while downloading, even though it is disabled.
    val titleColor = when {
        isDanger -> AppColors.error
        accentColor != null -> accentColor
        enabled -> AppColors.text
        else -> AppColors.textMuted
    }
    // The enabled and disabled branches give the same muted tint, so only danger or an accent
    // colour changes the icon's colour.
    val iconColor = when {
        isDanger -> AppColors.error
        accentColor != null -> accentColor
        enabled -> AppColors.textMuted
        else -> AppColors.textMuted
    }

    // Clip comes before background so the fill follows the rounded corners, and the border uses
    // the same shape. Clickable is added only when enabled, so disabled rows take no taps and show
    // no ripple. Padding comes after clickable, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppDimensions.radiusDefault))
            .background(containerColor)
            .border(AppDimensions.borderWidth, borderColor, RoundedCornerShape(AppDimensions.radiusDefault))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(AppDimensions.paddingMd),
        horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner uses the icon's 24dp size, so the row does not shift when progress starts or
        // stops.
        if (showProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = AppColors.primary,
                strokeWidth = 2.dp
            )
        } else {
            // contentDescription is null because the title text next to the icon carries the
            // meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = iconColor
            )
        }
        // weight(1f) gives the text column all the width left after the icon and spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = title,
                style = AppTypography.body.copy(color = titleColor)
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The " - " separator is added only when a suffix follows, so plain descriptions
                // do not end with a dash.
                Text(
                    text = if (descriptionSuffix != null) "$description - " else description,
                    style = AppTypography.tiny
                )
                if (descriptionSuffix != null) {
                    // The suffix falls back to the muted text colour when no colour is passed.
                    Text(
                        text = descriptionSuffix,
                        style = AppTypography.tiny.copy(color = descriptionSuffixColor ?: AppColors.textMuted)
                    )
                }
            }
        }
    }
}

/**
 * Asks the user to confirm a reboot. Its buttons call the given callbacks directly, and back or
 * tapping outside counts as cancel.
 */
@Composable
private fun RebootConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The body text explains that the app starts again in kiosk mode after the restart.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Reboot Device?",
                style = AppTypography.h3
            )
        },
        text = {
            Text(
                text = "The device will reboot and Gallenex will automatically start in kiosk mode once the device powers on. This is normal.",
                style = AppTypography.smallMuted
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The confirm button label names the action rather than using a generic OK.
                Text("Reboot")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel calls onDismiss, which the caller uses to return to the settings list.
                Text("Cancel")
            }
        },
        containerColor = AppColors.bgCard
    )
}

/**
 * Asks the user to confirm leaving kiosk mode. It has the same shape as the reboot dialog, but the
 * title is in the error colour to match the danger row that opens it.
 */
@Composable
private fun RemoveKioskConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The body text explains how to reinstall and how kiosk mode can be turned back on.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Remove Kiosk Mode?",
                style = AppTypography.h3,
                color = AppColors.error
            )
        },
        text = {
            Text(
                text = "This allows reinstalling Gallenex via USB or Google Play Store (dev builds are not on Play Store).\n\nRestart the app after reinstalling to start the original installer.\n\nYou can re-enable kiosk mode during pairing or via adb shell dpm set-device-owner.",
                style = AppTypography.smallMuted
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Repeating the full action name on the button makes this step clear before
                // confirming.
                Text("Remove Kiosk Mode")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel leaves kiosk mode unchanged and returns to the settings list through the
                // caller's flag reset.
                Text("Cancel")
            }
        },
        containerColor = AppColors.bgCard
    )
}
