/*
 * Turns one snapshot of external camera settings into a scrollable list of status cards, each
 * graded as OK, warning or critical, with a dialog that explains a tapped card and suggests a
 * remedy. The top-level evaluate functions are pure mappings from one reading to a
 * ParameterStatus, and both CameraInfoSection and countStatusLevels call them, so cards and counts
 * follow the same rules. DslrWarningsScreen collects the view model's connection, refresh and
 * parameter flows and picks which card set to show. The only local UI state is the selected status
 * in CameraInfoSection, which opens and closes StatusDialog.
 */
package com.gallenex.app.ui.screens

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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.BatteryStd
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material.icons.outlined.Iso
import androidx.compose.material.icons.outlined.PhotoSizeSelectLarge
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.PowerOff
import androidx.compose.material.icons.outlined.RawOn
import androidx.compose.material.icons.outlined.SdCard
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.gallenex.app.ui.components.AppCard
import com.gallenex.app.ui.components.AppIconButton
import com.gallenex.app.ui.components.AppTopBarWithBack
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography
import com.gallenex.app.ui.viewmodel.DslrWarningsViewModel
import com.gallenex.camera.dslr.api.CameraParameters
import com.gallenex.camera.dslr.api.FocusMode
import com.gallenex.camera.dslr.api.ShootingMode

/**
 * Grades the JPEG flag as a three-way result: true is OK, false is critical, and null (the setting
 * could not be read) is only a warning. OK results carry an empty last text, which leaves the
 * dialog with no remedy line.
 */
fun evaluateJpegStatus(jpegEnabled: Boolean?): ParameterStatus {
    return when (jpegEnabled) {
        true -> ParameterStatus(StatusLevel.OK, "JPEG Enabled", "JPEG format is enabled. Photos will be uploaded to the cloud.", "")
        false -> ParameterStatus(StatusLevel.CRITICAL, "JPEG Disabled", "JPEG format is disabled. The system requires JPEG for cloud uploads.", "Set camera to RAW+JPEG or JPEG only in image quality settings.")
        null -> ParameterStatus(StatusLevel.WARNING, "JPEG Status Unknown", "Unable to read JPEG setting from camera.", "Try refreshing or reconnecting the camera.")
    }
}

/**
 * Same three-way shape as the JPEG check, but a disabled RAW format is only a warning, so false
 * and null both give WARNING and differ only in their text.
 */
fun evaluateRawStatus(rawEnabled: Boolean?): ParameterStatus {
    return when (rawEnabled) {
        true -> ParameterStatus(StatusLevel.OK, "RAW Enabled", "RAW format is enabled. Full remote control from dashboard is available.", "")
        false -> ParameterStatus(StatusLevel.WARNING, "RAW Disabled", "RAW format is disabled. Some remote control features from the dashboard may not work.", "Enable RAW+JPEG in image quality settings for full remote control.")
        null -> ParameterStatus(StatusLevel.WARNING, "RAW Status Unknown", "Unable to read RAW setting from camera.", "Try refreshing or reconnecting the camera.")
    }
}

/**
 * Only an explicit true counts as external power; false and null both give a warning.
 */
fun evaluateAcPowerStatus(isOnAcPower: Boolean?): ParameterStatus {
    return when (isOnAcPower) {
        true -> ParameterStatus(StatusLevel.OK, "AC Power Connected", "Camera is connected to external power supply. Ideal for long timelapses.", "")
        false -> ParameterStatus(StatusLevel.WARNING, "Running on Battery", "Camera is running on internal battery. Battery will deplete over time.", "For long timelapses, connect an AC power adapter or dummy battery.")
        null -> ParameterStatus(StatusLevel.WARNING, "Power Status Unknown", "Unable to determine power source.", "Try refreshing or reconnecting the camera.")
    }
}

/**
 * The power source is checked first because a camera on AC power has no battery risk. When
 * isOnAcPower is true the result is OK even if batteryPercent is null or low, so any change to the
 * thresholds below only affects battery operation.
 */
fun evaluateBatteryStatus(batteryPercent: Int?, isOnAcPower: Boolean?): ParameterStatus {
    if (isOnAcPower == true) {
        return ParameterStatus(StatusLevel.OK, "On AC Power", "Camera is connected to external power. Battery level is not critical.", "")
    }
    // The branches are tested in order, so each threshold is an exclusive lower bound. For
    // example, 34 is OK, 33 and 11 are warnings, and 10, 0 or any negative value fall through to
    // critical.
    return when {
        batteryPercent == null -> ParameterStatus(StatusLevel.WARNING, "Battery Unknown", "Unable to read battery level from camera.", "Try refreshing or reconnecting the camera.")
        batteryPercent > 33 -> ParameterStatus(StatusLevel.OK, "Battery OK", "Battery level is at $batteryPercent%. Sufficient for operation.", "")
        batteryPercent > 10 -> ParameterStatus(StatusLevel.WARNING, "Battery Low", "Battery level is at $batteryPercent%. Consider charging or replacing.", "Replace or recharge the battery, or connect AC power.")
        else -> ParameterStatus(StatusLevel.CRITICAL, "Battery Critical", "Battery level is at $batteryPercent%. Camera may shut down soon.", "Replace the battery or connect AC power immediately.")
    }
}

/**
 * Grades remaining shot capacity on the card. Null and zero share one critical message because
 * both mean nothing can be stored; 1 to 19 is a separate critical case, and 20 or more is OK.
 */
fun evaluateShotsStatus(availableShots: Int?): ParameterStatus {
    return when {
        availableShots == null || availableShots == 0 -> ParameterStatus(
            StatusLevel.CRITICAL, "No Storage Available",
            "SD card is missing, full, or not readable.",
            "Insert an SD card with free space. The SD card is used as transit storage for photos before upload."
        )
        // Only reached for non-null, non-zero values. Any count below 20 lands here, including 19
        // and 1.
        availableShots < 20 -> ParameterStatus(
            StatusLevel.CRITICAL, "Storage Almost Full",
            "Only $availableShots shots remaining on SD card.",
            "Free up space on the SD card. Photos are deleted after successful upload, but some buffer space is needed."
        )
        else -> ParameterStatus(StatusLevel.OK, "Storage OK", "$availableShots shots available on SD card.", "")
    }
}

/**
 * Maps the shooting mode to a grade. M and Av are OK, P, Tv and Auto are warnings, and Bulb is
 * critical. Any other ShootingMode value reaches the final else branch and is reported as an
 * unknown mode with a warning.
 */
fun evaluateModeStatus(mode: ShootingMode): ParameterStatus {
    return when (mode) {
        // One branch covers both good modes. The description picks its label by checking again
        // whether the mode is Manual, so anything else here is shown as Av.
        ShootingMode.AperturePriority, ShootingMode.Manual -> ParameterStatus(
            StatusLevel.OK, "Mode OK",
            "Camera is in ${if (mode == ShootingMode.Manual) "Manual (M)" else "Aperture Priority (Av)"} mode. Ideal for timelapse.", ""
        )
        // The three variable-aperture modes share one title and remedy; only the mode label in the
        // description differs, chosen by the inner when.
        ShootingMode.Program, ShootingMode.ShutterPriority, ShootingMode.Auto -> ParameterStatus(
            StatusLevel.WARNING, "Variable Aperture Mode",
            "Camera is in ${when (mode) {
                ShootingMode.Program -> "Program (P)"
                ShootingMode.ShutterPriority -> "Shutter Priority (Tv)"
                ShootingMode.Auto -> "Auto"
                else -> mode.name
            }} mode. Aperture may change between shots causing flickering.",
            "Use Av (Aperture Priority) or M (Manual) mode for consistent exposure."
        )
        // Bulb is the only mode graded critical here, because the description says captures cannot
        // be triggered in it.
        ShootingMode.Bulb -> ParameterStatus(
            StatusLevel.CRITICAL, "Bulb Mode Not Supported",
            "Camera is in Bulb mode. The system cannot trigger captures in this mode.",
            "Switch to M (Manual), Av (Aperture Priority), or another automatic mode."
        )
        else -> ParameterStatus(
            StatusLevel.WARNING, "Unknown Mode",
            "Camera mode could not be determined.",
            "Set camera to Av or M mode for best results."
        )
    }
}

/**
 * The when has no else branch, so it must name every FocusMode value. Adding a new value to
 * FocusMode will stop this from compiling until the value is graded here and given a label in the
 * Focus card.
 */
fun evaluateFocusModeStatus(focusMode: FocusMode): ParameterStatus {
    return when (focusMode) {
        FocusMode.Manual -> ParameterStatus(
            StatusLevel.OK, "Manual Focus",
            "Manual focus is ideal for timelapse. Focus stays locked between frames.", ""
        )
        // All three autofocus variants share one warning and one set of texts. The Focus card
        // likewise shows each of them as plain "Autofocus".
        FocusMode.AutoSingle, FocusMode.AutoContinuous, FocusMode.AutoAI -> ParameterStatus(
            StatusLevel.WARNING, "Autofocus Enabled",
            "Autofocus can cause focus flickering across timelapse frames as the camera may refocus between shots.",
            "Switch to Manual Focus (MF) on the lens or camera to lock focus."
        )
        FocusMode.Unknown -> ParameterStatus(
            StatusLevel.WARNING, "Focus Mode Unknown",
            "Unable to read focus mode from camera.",
            "Ensure lens is set to MF for consistent timelapse results."
        )
    }
}

/**
 * 200 is the inclusive upper limit for OK. For example, ISO 200 is OK, 201 is a warning, and null
 * is a warning with refresh advice.
 */
fun evaluateIsoStatus(iso: Int?): ParameterStatus {
    return when {
        iso == null -> ParameterStatus(
            StatusLevel.WARNING, "ISO Unknown",
            "Unable to read ISO setting from camera.", "Try refreshing or reconnecting the camera."
        )
        // The OK description does not include the ISO number, unlike the warning branch below,
        // which puts the value into its text.
        iso <= 200 -> ParameterStatus(
            StatusLevel.OK, "Low ISO",
            "Low sensitivity produces high quality images with minimal noise. " +
                "Tripod shooting allows longer exposures without motion blur.", ""
        )
        else -> ParameterStatus(
            StatusLevel.WARNING, "High ISO",
            "ISO $iso may produce visible noise. " +
                "With a tripod you can use longer exposures and lower ISO for better image quality.",
            "Consider lowering ISO to 100-200 and using longer shutter speeds."
        )
    }
}

/**
 * Returns a pair of counts, critical first and warning second, over the same eight evaluations the
 * cards use. OK results are not counted. Keep this list in step with CameraInfoSection, or the
 * counts will stop matching what the screen shows.
 */
fun countStatusLevels(params: CameraParameters?): Pair<Int, Int> {
    // Missing parameters give (0, 0), which cannot be told apart from a camera where every check
    // is OK.
    if (params == null) return Pair(0, 0)
    // The power and battery checks both read isOnAcPower, so a camera on battery with a low charge
    // adds two warnings: one for the power source and one for the battery level.
    val statuses = listOf(
        evaluateJpegStatus(params.jpegEnabled),
        evaluateRawStatus(params.rawEnabled),
        evaluateAcPowerStatus(params.isOnAcPower),
        evaluateBatteryStatus(params.batteryPercent, params.isOnAcPower),
        evaluateShotsStatus(params.availableShots),
        evaluateModeStatus(params.mode),
        evaluateFocusModeStatus(params.focusMode),
        evaluateIsoStatus(params.iso)
    )
    // Each status is counted once per level, so the two counts together never exceed the eight
    // entries in the list.
    val critical = statuses.count { it.level == StatusLevel.CRITICAL }
    val warning = statuses.count { it.level == StatusLevel.WARNING }
    return Pair(critical, warning)
}

/**
 * Screen entry point. The view model defaults to the Hilt-scoped instance, and onBack is passed
 * straight to the top bar. Everything shown is derived from the three flows collected below; the
 * screen keeps no state of its own.
 */
@Composable
fun DslrWarningsScreen(
    onBack: () -> Unit,
    viewModel: DslrWarningsViewModel = hiltViewModel()
) {
    // collectAsState turns each flow into Compose state, so any new emission recomposes the
    // screen. Because these are delegated properties, parameters cannot be smart-cast after a null
    // check, which is why it is read with !! further down.
    val parameters by viewModel.parameters.collectAsState()
    val isConnected by viewModel.isConnected.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(AppColors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        AppTopBarWithBack(
            title = "External Camera Status",
            onBack = onBack,
            actions = {
                if (isConnected) {
                    // While a refresh is running, the spinner takes the place of the refresh
                    // button. This means refresh cannot be triggered again until isRefreshing goes
                    // back to false.
                    if (isRefreshing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = AppColors.primary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // The click handler is a small function object that forwards to
                        // viewModel.refresh(); a new one is created each time this block
                        // recomposes.
                        AppIconButton(
                            icon = Icons.Default.Refresh,
                            onClick = RefreshDslrWarningsAction(viewModel),
                            contentDescription = "Refresh"
                        )
                    }
                }
            }
        )

        // Content
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(AppDimensions.paddingLg),
            verticalArrangement = Arrangement.spacedBy(AppDimensions.gapLg),
            horizontalAlignment = Alignment.Start
        ) {
            // Order decides what is shown: a disconnected camera always shows DisconnectedCard,
            // even if parameters still hold an earlier snapshot. The loading card appears only
            // when connected but no parameters have arrived yet.
            if (!isConnected) {
                DisconnectedCard()
            } else if (parameters == null) {
                LoadingCard()
            } else {
                // This is only reached after the null branch above, so the !! does not throw on
                // the value read here.
                CameraInfoSection(parameters!!)
            }
        }
    }
}

/**
 * Static placeholder with an icon, a title and connection instructions. It takes no input and has
 * no actions.
 */
@Composable
private fun DisconnectedCard() {
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(AppDimensions.paddingLg)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.AccountCircle, null, Modifier.size(64.dp), tint = AppColors.textDisabled)
            Spacer(Modifier.height(AppDimensions.gapMd))
            Text("Camera Not Connected", style = AppTypography.h2)
            Spacer(Modifier.height(AppDimensions.gapSm))
            Text("Go to Cameras section, select Canon, and connect via PTPIP or Bluetooth first.", style = AppTypography.bodyMuted)
        }
    }
}

/**
 * Indeterminate spinner with a caption. It has no timeout, so it stays until parameters becomes
 * non-null or the connection drops.
 */
@Composable
private fun LoadingCard() {
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(AppDimensions.paddingLg)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = AppColors.primary)
            Spacer(Modifier.height(AppDimensions.gapMd))
            Text("Loading camera status...", style = AppTypography.bodyMuted)
        }
    }
}

/**
 * Draws one StatusCard per checked setting and owns the detail dialog. Each card computes its
 * status once for this composition, and its click lambda captures that same object.
 */
@Composable
private fun CameraInfoSection(params: CameraParameters) {
    // Holds the status currently shown in the dialog, or null when the dialog is closed. It stores
    // the ParameterStatus object itself, not which setting was tapped, so if parameters refresh
    // while the dialog is open, the dialog keeps showing the old result until it is reopened.
    val selectedStatus = remember { mutableStateOf<ParameterStatus?>(null) }

    Column(
        verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Camera Settings",
            style = AppTypography.body.copy(color = AppColors.textMuted, fontWeight = FontWeight.Medium)
        )

        // Mode
        val modeStatus = evaluateModeStatus(params.mode)
        // The displayed value comes straight from params.modeDisplay, while the grade comes from
        // params.mode, so the two can only be as consistent as CameraParameters keeps them.
        StatusCard(
            label = "Mode",
            value = params.modeDisplay,
            icon = Icons.Outlined.Tune,
            status = modeStatus,
            onClick = { selectedStatus.value = modeStatus }
        )

        // JPEG
        val jpegStatus = evaluateJpegStatus(params.jpegEnabled)
        StatusCard(
            label = "JPEG",
            value = when (params.jpegEnabled) {
                true -> "Enabled"
                false -> "Disabled"
                null -> "Unknown"
            },
            icon = Icons.Outlined.PhotoSizeSelectLarge,
            status = jpegStatus,
            onClick = { selectedStatus.value = jpegStatus }
        )

        // RAW
        val rawStatus = evaluateRawStatus(params.rawEnabled)
        StatusCard(
            label = "RAW",
            value = when (params.rawEnabled) {
                true -> "Enabled"
                false -> "Disabled"
                null -> "Unknown"
            },
            icon = Icons.Outlined.RawOn,
            status = rawStatus,
            onClick = { selectedStatus.value = rawStatus }
        )

        // Power
        val acStatus = evaluateAcPowerStatus(params.isOnAcPower)
        // The icon switches only on an explicit true. Both false and null show the PowerOff icon,
        // and false is labelled "Not powered".
        StatusCard(
            label = "Power",
            value = when (params.isOnAcPower) {
                true -> "AC Power"
                false -> "Not powered"
                null -> "Unknown"
            },
            icon = if (params.isOnAcPower == true) Icons.Outlined.Power
                   else Icons.Outlined.PowerOff,
            status = acStatus,
            onClick = { selectedStatus.value = acStatus }
        )

        // Battery
        val batteryStatus = evaluateBatteryStatus(params.batteryPercent, params.isOnAcPower)
        // The value line shows the raw percentage even when the camera is on AC power, where the
        // grade is always OK.
        StatusCard(
            label = "Battery",
            value = params.batteryPercent?.let { "$it%" } ?: "Unknown",
            icon = Icons.Outlined.BatteryStd,
            status = batteryStatus,
            onClick = { selectedStatus.value = batteryStatus }
        )

        // SD Card
        val shotsStatus = evaluateShotsStatus(params.availableShots)
        StatusCard(
            label = "Storage",
            value = params.availableShots?.let { "$it shots" } ?: "Unknown",
            icon = Icons.Outlined.SdCard,
            status = shotsStatus,
            onClick = { selectedStatus.value = shotsStatus }
        )

        // Focus Mode
        val focusStatus = evaluateFocusModeStatus(params.focusMode)
        // The label mapping mirrors evaluateFocusModeStatus: Manual and Unknown are named, and
        // every other mode falls to "Autofocus".
        StatusCard(
            label = "Focus",
            value = when (params.focusMode) {
                FocusMode.Manual -> "Manual"
                FocusMode.Unknown -> "Unknown"
                else -> "Autofocus"
            },
            icon = Icons.Outlined.CenterFocusStrong,
            status = focusStatus,
            onClick = { selectedStatus.value = focusStatus }
        )

        // ISO
        val isoStatus = evaluateIsoStatus(params.iso)
        StatusCard(
            label = "ISO",
            value = params.isoDisplay,
            icon = Icons.Outlined.Iso,
            status = isoStatus,
            onClick = { selectedStatus.value = isoStatus }
        )
    }

    // Detail dialog
    val sel = selectedStatus.value
    // Reads the state value into a local first so the null check and the call agree on the same
    // object. Dismissing the dialog sets the state back to null, which removes it on the next
    // recomposition.
    if (sel != null) {
        StatusDialog(
            status = sel,
            onDismiss = { selectedStatus.value = null }
        )
    }
}

/**
 * Clickable row showing a setting's icon, label, value and grade. The status level decides the
 * icon tint, the tinted icon background and the trailing badge.
 */
@Composable
private fun StatusCard(
    label: String,
    value: String,
    icon: ImageVector,
    status: ParameterStatus,
    onClick: () -> Unit
) {
    // A dedicated interaction source lets this card observe its own pressed state. That state
    // drives the background, icon background and border below.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val shape = RoundedCornerShape(AppDimensions.radiusLarge)

    // The when is exhaustive over the three levels, so adding a level means updating this mapping
    // and the badge mappings below.
    val statusColor = when (status.level) {
        StatusLevel.OK -> AppColors.success
        StatusLevel.WARNING -> AppColors.warning
        StatusLevel.CRITICAL -> AppColors.error
    }
    // The default ripple is turned off below (indication = null), so these 200 ms color animations
    // and the border swap are the only feedback when the card is pressed.
    val bgColor by animateColorAsState(
        targetValue = if (isPressed) AppColors.bgHover else AppColors.bgCard,
        animationSpec = tween(200), label = "cardBg"
    )
    val iconBg by animateColorAsState(
        targetValue = statusColor.copy(alpha = if (isPressed) 0.3f else 0.15f),
        animationSpec = tween(200), label = "iconBg"
    )
    // Unlike the two colors above, the border is not animated; it switches instantly when the
    // press starts and ends.
    val borderColor = if (isPressed) AppColors.primaryBorder else AppColors.border

    // Modifier order matters here. clip comes before background so the fill follows the rounded
    // shape, and clickable comes before padding so the whole card, padding included, responds to
    // touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bgColor)
            .border(AppDimensions.borderWidth, borderColor, shape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(AppDimensions.paddingMd),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(AppDimensions.radiusDefault))
                .background(iconBg),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(24.dp), tint = statusColor)
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(label, style = AppTypography.body.copy(fontWeight = FontWeight.Medium))
            Text(value, style = AppTypography.bodyMuted)
        }

        // The trailing badge repeats the grade. The when expressions here give a content
        // description for accessibility ("OK", "Warning" or "Error"), while the leading icon has
        // none.
        Icon(
            when (status.level) {
                StatusLevel.OK -> Icons.Default.CheckCircle
                StatusLevel.WARNING -> Icons.Default.Warning
                StatusLevel.CRITICAL -> Icons.Default.Error
            },
            when (status.level) {
                StatusLevel.OK -> "OK"
                StatusLevel.WARNING -> "Warning"
                StatusLevel.CRITICAL -> "Error"
            },
            Modifier.size(24.dp),
            tint = statusColor
        )
    }
}

/**
 * Same layout and sizing as StatusCard, but with a fixed primary tint, no grade badge and no click
 * handling.
 */
@Composable
private fun InfoCard(label: String, value: String, icon: ImageVector) {
    val shape = RoundedCornerShape(AppDimensions.radiusLarge)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(AppColors.bgCard)
            .border(AppDimensions.borderWidth, AppColors.border, shape)
            .padding(AppDimensions.paddingMd),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(AppDimensions.radiusDefault))
                .background(AppColors.primary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(24.dp), tint = AppColors.primary)
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(label, style = AppTypography.body.copy(fontWeight = FontWeight.Medium))
            Text(value, style = AppTypography.bodyMuted)
        }
    }
}

/**
 * Shows a ParameterStatus in full: title in the level's color, description, and an optional
 * remedy. The color and icon mappings repeat those in StatusCard and need to be changed together.
 */
@Composable
private fun StatusDialog(status: ParameterStatus, onDismiss: () -> Unit) {
    val statusColor = when (status.level) {
        StatusLevel.OK -> AppColors.success
        StatusLevel.WARNING -> AppColors.warning
        StatusLevel.CRITICAL -> AppColors.error
    }
    // Tapping outside the dialog, pressing back and pressing Close all call the same onDismiss.
    // CameraInfoSection uses it to clear the selected status.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(status.title, style = AppTypography.h2.copy(color = statusColor))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)) {
                Text(status.description, style = AppTypography.body)
                // The lightbulb row appears only when solution is non-empty. OK results from the
                // evaluate functions pass an empty final text, so their dialogs show only the
                // description.
                if (status.solution.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapSm)) {
                        Icon(Icons.Default.Lightbulb, null, Modifier.size(20.dp), tint = AppColors.primary)
                        Text(
                            status.solution,
                            style = AppTypography.body.copy(color = AppColors.textMuted)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        icon = {
            Icon(
                when (status.level) {
                    StatusLevel.OK -> Icons.Default.CheckCircle
                    StatusLevel.WARNING -> Icons.Default.Warning
                    StatusLevel.CRITICAL -> Icons.Default.Error
                },
                null,
                Modifier.size(32.dp),
                tint = statusColor
            )
        },
        containerColor = AppColors.bgCard
    )
}

/**
 * Implements the function type () -> Unit so it can be passed wherever a click lambda is expected.
 * Each call forwards to viewModel.refresh() on the view model given to the constructor.
 */
private class RefreshDslrWarningsAction(
    private val viewModel: DslrWarningsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
