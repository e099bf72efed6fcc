/*
 * Builds the home screen of the app with Jetpack Compose. It reads two state flows from a
 * Hilt-provided HomeViewModel and draws a header, camera selection cards, capture and cloud status
 * cards, and system cards from them. User actions go back either to the view model (mode change,
 * test shot, OTA update, unpair, reboot) or to the caller through onNavigate and onDisconnect. The
 * test shot overlay is drawn over the whole page whenever the test shot state is not Idle, and
 * dismissing it hands control back to the view model. The private cards below are stateless: each
 * one draws only what its parameters tell it.
 */
package com.gallenex.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.PauseCircleOutline
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.gallenex.app.BuildConfig
import com.gallenex.app.R
import com.gallenex.app.data.model.CameraMode
import com.gallenex.app.ui.components.AppSecondaryButton
import com.gallenex.app.ui.components.AppUnifiedHeader
import com.gallenex.app.ui.components.DslrTestShotOverlay
import com.gallenex.app.ui.components.HomeCard
import com.gallenex.app.ui.components.NetworkStatusCard
import com.gallenex.app.ui.navigation.Screen
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography
import com.gallenex.app.ui.viewmodel.DslrTestShotState
import com.gallenex.app.ui.viewmodel.HomeUiState
import com.gallenex.app.ui.viewmodel.HomeViewModel

/**
 * Entry composable for the home page. Navigation is left to the caller through onNavigate and
 * onDisconnect, so this function never changes screens itself. It only reports which screen was
 * asked for.
 */
@Composable
fun HomePage(
    onNavigate: (Screen) -> Unit,
    onDisconnect: () -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    // collectAsState turns each flow into Compose state, so any new HomeUiState or test shot state
    // emitted by the view model recomposes the parts of the page that read it.
    val state by viewModel.uiState.collectAsState()
    val dslrTestShotState by viewModel.dslrTestShotState.collectAsState()
    val context = LocalContext.current
    // Keyed on Unit, the effect runs once each time HomePage enters composition, for example when
    // the user comes back to this screen. It does not run again on later recompositions, so the
    // permission check is refreshed on arrival only.
    LaunchedEffect(Unit) {
        viewModel.checkPermissions()
    }

    // The outer Box stacks its children, so the test shot overlay added after the Column is drawn
    // on top of the page content rather than below it.
    Box(modifier = Modifier.fillMaxSize()) {
        // The header sits outside the scrolling column and stays fixed while the content scrolls.
        // Its unpair callback calls viewModel.disconnect() before onDisconnect(), so the view
        // model is told first and only then does the caller leave the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.bg)
        ) {
            // Unified Header: Version + Status
            AppUnifiedHeader(
                title = "Gallenex",
                titleSuffix = if (state.isDeviceOwner) "Kiosk" else null,
                titleSuffixColor = AppColors.success,
                subtitle = "Token: ${state.token} · v${BuildConfig.VERSION_NAME}",
                showLogo = true,
                isKioskMode = state.isDeviceOwner,
                currentVersionCode = state.currentVersionCode,
                currentVersionName = state.currentVersionName,
                otaVersionCode = state.otaVersionCode,
                isOtaEnabled = state.isOtaEnabled,
                isUpdateAvailable = state.isUpdateAvailable,
                isUpdating = state.isUpdating,
                onTriggerUpdate = { viewModel.triggerOtaUpdate() },
                onUnpair = {
                    viewModel.disconnect()
                    onDisconnect()
                },
                onRemoveKioskMode = {
                    viewModel.removeKioskMode()
                },
                onRebootDevice = {
                    viewModel.rebootDevice()
                },
                onDeviceStatus = { onNavigate(Screen.Status) }
            )

            // Main Content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(AppDimensions.paddingLg)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AppDimensions.gapLg)
            ) {
                // Upload Blocked Alert (storage limit)
                if (state.isUploadBlocked) {
                    // Drawn only while state.isUploadBlocked is true. It takes no parameters and
                    // shows the same fixed message each time.
                    UploadBlockedCard()
                }
                
                // Camera Selection Section
                CameraSelectionSection(
                    currentMode = state.cameraMode,
                    isDslrConnected = state.isDslrConnected,
                    isDslrParamsLoading = state.isDslrParamsLoading,
                    dslrModel = state.dslrModel,
                    dslrErrorCount = state.dslrErrorCount,
                    dslrWarningCount = state.dslrWarningCount,
                    isDslrTestShotCapturing = dslrTestShotState is DslrTestShotState.Capturing,
                    onModeChange = { viewModel.setCameraMode(it) },
                    onViewfinderOpen = { onNavigate(Screen.Viewfinder) },
                    onDslrTestShot = { viewModel.triggerDslrTestShot() },
                    onDslrWarningsClick = { onNavigate(Screen.DslrWarnings) },
                )
                
                // Group: Capturing & Upload
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Plain section label. The same muted, medium-weight style is used for the
                    // "System" and "Select camera" headings, so they look alike.
                    Text("Capturing", style = AppTypography.body.copy(
                        color = AppColors.textMuted,
                        fontWeight = FontWeight.Medium
                    ))
                    
                    // Capture Card - format interval
                    val intervalSec = state.captureInterval
                    // Turns the interval in seconds into a short label, checking the branches in
                    // order. For example, 45 gives "45s", 120 gives "2m", and 90 gives "1m 30s"
                    // because 90 / 60 = 1 and 90 % 60 = 30.
                    val intervalText = when {
                        intervalSec < 60 -> "${intervalSec}s"
                        intervalSec % 60 == 0 -> "${intervalSec / 60}m"
                        else -> "${intervalSec / 60}m ${intervalSec % 60}s"
                    }
                    // The card body has no action of its own (NoOpAction). Only the gear in
                    // trailingAction does something, and it opens state.dashUrl outside the app.
                    // The icon, the subtitle and the warning or success colouring all follow
                    // state.isCapturing.
                    HomeCard(
                        title = "Capturing",
                        icon = if (state.isCapturing) Icons.Outlined.PlayCircleOutline else Icons.Outlined.PauseCircleOutline,
                        subtitle = if (state.isCapturing) {
                            // The interval is shown only while capturing. When the view model
                            // reports time ranges, a suffix is added, so 120 seconds gives "Every
                            // 2m (with time ranges)".
                            if (state.hasTimeRanges) "Every $intervalText (with time ranges)" else "Every $intervalText"
                        } else "Paused",
                        isWarning = !state.isCapturing,
                        isSuccess = state.isCapturing,
                        fullWidth = true,
                        trailingAction = {
                            // Settings gear button (edit in Dashboard)
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(AppDimensions.radiusDefault))
                                    .border(
                                        width = AppDimensions.borderWidth,
                                        color = AppColors.border,
                                        shape = RoundedCornerShape(AppDimensions.radiusDefault)
                                    )
                                    .clickable {
                                        // dashUrl is read from the state captured by this
                                        // recomposition, and the intent asks Android for any
                                        // activity that can view that URI.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(state.dashUrl))
                                        try {
                                            context.startActivity(intent)
                                        } catch (e: ActivityNotFoundException) {
                                            // No app takes the URL (an empty one, or no browser on
                                            // a locked kiosk device), so nothing opens.
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.Settings,
                                    contentDescription = "Edit settings in Dashboard",
                                    modifier = Modifier.size(20.dp),
                                    tint = AppColors.textMuted
                                )
                            }
                        },
                        onClick = NoOpAction
                    )

                    // Upload Card
                    HomeCard(
                        title = "Cloud",
                        iconPainter = painterResource(R.drawable.cloud_upload_24),
                        subtitle = when {
                            // The first true branch wins, so a failure count beats the offline
                            // state, and the offline state beats the pending count. With 2 failed
                            // uploads while offline, the text is "2 failed". With 0 failed, online
                            // and 3 pending, it is "3 uploading".
                            state.failedUploadsCount > 0 -> "${state.failedUploadsCount} failed"
                            // Once the failure check has passed, offline beats pending, so
                            // "Offline" is shown even if uploads are queued. The same offline
                            // condition sets isAlert on the card.
                            !state.isUploadOnline -> "Offline"
                            state.pendingUploadsCount > 0 -> "${state.pendingUploadsCount} uploading"
                            else -> "Synced"
                        },
                        isAlert = state.failedUploadsCount > 0 || !state.isUploadOnline,
                        isSuccess = state.isUploadOnline && state.failedUploadsCount == 0 && state.pendingUploadsCount == 0,
                        fullWidth = true,
                        onClick = { onNavigate(Screen.Log) }
                    )
                }
                
                // Group: System
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Label for the system group: permissions, network and charger.
                    Text("System", style = AppTypography.body.copy(
                        color = AppColors.textMuted,
                        fontWeight = FontWeight.Medium
                    ))
                    
                    // Permissions Card
                    HomeCard(
                        title = "Permissions",
                        icon = Icons.Outlined.Security,
                        subtitle = if (state.hasAllPermissions) {
                            "All granted"
                        } else {
                            "${state.missingPermissionsCount} missing"
                        },
                        isAlert = !state.hasAllPermissions,
                        isSuccess = state.hasAllPermissions,
                        fullWidth = true,
                        onClick = { onNavigate(Screen.Permissions) }
                    )

                    // Network Card
                    NetworkStatusCard()

                    // Charger Card
                    HomeCard(
                        title = "Charger",
                        icon = Icons.Outlined.Power,
                        subtitle = if (state.isChargerConnected) "Power on" else "Power off",
                        isAlert = !state.isChargerConnected,
                        isSuccess = state.isChargerConnected,
                        fullWidth = true,
                        onClick = { onNavigate(Screen.Status) }
                    )
                }
                
                // Weighted spacer placed last inside the content column, after all the cards.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
        
        // Test shot overlay
        if (dslrTestShotState !is DslrTestShotState.Idle) {
            // Shown for every state other than Idle, so it also covers capturing and result
            // states. On dismiss, if the state is Success, its photo file is deleted before
            // dismissTestShotResult is called. This way the test image does not stay on disk once
            // the user closes the result.
            DslrTestShotOverlay(
                state = dslrTestShotState,
                onDismiss = {
                    (dslrTestShotState as? DslrTestShotState.Success)?.photoFile?.delete()
                    viewModel.dismissTestShotResult()
                }
            )
        }
    }
}

/**
 * Fixed warning banner for the storage limit. It has no state, callbacks or parameters, so the
 * parent decides when it appears.
 */
@Composable
private fun UploadBlockedCard() {
    // The tinted background (10% warning colour) and the stronger border (50%) use the same
    // rounded shape, so the border follows the clipped corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppDimensions.radiusDefault))
            .background(AppColors.warning.copy(alpha = 0.1f))
            .border(
                width = AppDimensions.borderWidth,
                color = AppColors.warning.copy(alpha = 0.5f),
                shape = RoundedCornerShape(AppDimensions.radiusDefault)
            )
            .padding(AppDimensions.paddingMd),
        horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative icon with no content description. The title text next to it carries the
        // meaning for accessibility services.
        Icon(
            imageVector = Icons.Outlined.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = AppColors.warning
        )
        // The weight lets the text column take the width left after the icon, so long text wraps
        // instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Headline drawn in the warning colour, matching the icon.
            Text(
                text = "Storage limit reached",
                style = AppTypography.body.copy(color = AppColors.warning)
            )
            // Second line of explanation in the smaller tiny style.
            Text(
                text = "Capture paused. Upgrade your plan or free up space to continue.",
                style = AppTypography.tiny
            )
        }
    }
}

/**
 * Lays out the two camera choices and works out the DSLR card's status, badge, test shot button
 * and warning link from the raw flags. Every DSLR-derived value first requires isDslrConnected &&
 * !isDslrParamsLoading, so stale counts are never shown while parameters are loading or the camera
 * is gone.
 */
@Composable
private fun CameraSelectionSection(
    currentMode: CameraMode,
    isDslrConnected: Boolean,
    isDslrParamsLoading: Boolean,
    dslrModel: String?,
    dslrErrorCount: Int,
    dslrWarningCount: Int,
    isDslrTestShotCapturing: Boolean,
    onModeChange: (CameraMode) -> Unit,
    onViewfinderOpen: () -> Unit,
    onDslrTestShot: () -> Unit,
    onDslrWarningsClick: () -> Unit,
) {
    // hasDslrErrors is true only for errors, while hasDslrIssues also counts warnings. For
    // example, connected, loaded, 0 errors and 3 warnings gives hasDslrErrors false and
    // hasDslrIssues true. The card then shows the model name, keeps the test shot button, and
    // makes the amber badge open the warnings screen.
    val hasDslrErrors = isDslrConnected && !isDslrParamsLoading && dslrErrorCount > 0
    // Used only to decide whether the count badge is clickable. The badge appears under the same
    // condition, so a visible badge always has a click handler.
    val hasDslrIssues = isDslrConnected && !isDslrParamsLoading && (dslrErrorCount > 0 || dslrWarningCount > 0)

    // Section column holding the heading and both option cards, spaced by gapMd.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd),
        horizontalAlignment = Alignment.Start
    ) {
        // Section heading above the two options.
        Text(
            text = "Select camera",
            style = AppTypography.body.copy(
                color = AppColors.textMuted,
                fontWeight = FontWeight.Medium
            )
        )

        // Internal Camera
        CameraOptionCard(
            title = "Android Camera",
            subtitle = "Internal camera",
            isSelected = currentMode == CameraMode.INTERNAL,
            buttonIcon = Icons.Outlined.Crop,
            isButtonLoading = false,
            onSelect = { onModeChange(CameraMode.INTERNAL) },
            onButtonClick = onViewfinderOpen
        )

        // External Camera (DSLR)
        CameraOptionCard(
            title = "External Camera",
            subtitle = when {
                // The subtitle checks in order: disconnected, then loading, then errors, then the
                // model name, falling back to "Connected" when dslrModel is null. Any error count
                // above zero hides the model name and shows "Check settings".
                !isDslrConnected -> "Disconnected"
                // While parameters are loading, the card also gets isStatusLoading. The spinner
                // takes the badge's place and the counts passed down are 0.
                isDslrParamsLoading -> "Loading..."
                // With errors, the test shot icon and its handler are both set to null, so the
                // action button is not drawn at all. The card turns red through isDanger.
                hasDslrErrors -> "Check settings"
                else -> dslrModel ?: "Connected"
            },
            isSelected = currentMode == CameraMode.DSLR,
            isAlert = currentMode == CameraMode.DSLR && !isDslrConnected,
            isDanger = hasDslrErrors,
            isStatusLoading = isDslrParamsLoading,
            errorCount = if (isDslrConnected && !isDslrParamsLoading) dslrErrorCount else 0,
            warningCount = if (isDslrConnected && !isDslrParamsLoading) dslrWarningCount else 0,
            buttonIcon = if (isDslrConnected && !isDslrParamsLoading && !hasDslrErrors) Icons.Outlined.Photo else null,
            isButtonLoading = isDslrTestShotCapturing,
            onSelect = { onModeChange(CameraMode.DSLR) },
            onButtonClick = if (isDslrConnected && !isDslrParamsLoading && !hasDslrErrors) onDslrTestShot else null,
            onStatusClick = if (hasDslrIssues) onDslrWarningsClick else null
        )
    }
}

/**
 * Generic selectable camera row with a radio dot, a title and subtitle, an optional status area
 * and an optional action button. The whole row calls onSelect when tapped. The status badge and
 * the action button have their own click targets.
 */
@Composable
private fun CameraOptionCard(
    title: String,
    subtitle: String,
    isSelected: Boolean,
    buttonText: String? = null,
    buttonIcon: ImageVector? = null,
    isDisabled: Boolean = false,
    isAlert: Boolean = false,
    isDanger: Boolean = false,
    isStatusLoading: Boolean = false,
    errorCount: Int = 0,
    warningCount: Int = 0,
    isButtonLoading: Boolean = false,
    onSelect: () -> Unit,
    onButtonClick: (() -> Unit)? = null,
    onStatusClick: (() -> Unit)? = null,
) {
    // Danger or alert beats selection, so a selected DSLR card that is disconnected still gets a
    // red border, not the primary colour.
    val borderColor = when {
        isDanger || isAlert -> AppColors.error
        isSelected -> AppColors.primary
        else -> AppColors.border
    }
    // Applied to the title, the muted subtitle and the unselected radio ring, so a disabled row
    // looks faded but keeps its layout.
    val alpha = if (isDisabled) 0.5f else 1f
    // Uses the same priority as the border. Only the unselected, non-alert case is faded by alpha.
    val radioColor = when {
        isDanger || isAlert -> AppColors.error
        isSelected -> AppColors.primary
        else -> AppColors.border.copy(alpha = alpha)
    }

    // Clipping comes before background and border so both follow the rounded shape. The click is
    // disabled when isDisabled is true, and the padding comes after clickable so the whole padded
    // area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppDimensions.radiusDefault))
            .background(AppColors.bgCard)
            .border(
                width = AppDimensions.borderWidth,
                color = borderColor,
                shape = RoundedCornerShape(AppDimensions.radiusDefault)
            )
            .clickable(enabled = !isDisabled) { onSelect() }
            .padding(AppDimensions.paddingLg),
        horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Radio button
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .border(
                    width = 2.dp,
                    color = radioColor,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The inner dot is drawn only for the selected row. It turns red with the ring when
            // the row is in danger or alert, so the selection still shows while the row warns.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(if (isDanger || isAlert) AppColors.error else AppColors.primary)
                )
            }
        }

        // Text
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // Title text, faded by alpha when the row is disabled.
            Text(
                text = title,
                style = AppTypography.body.copy(
                    color = AppColors.text.copy(alpha = alpha),
                    fontWeight = FontWeight.Medium
                )
            )
            // The subtitle turns red for danger or alert. Otherwise it uses the muted colour with
            // the disabled alpha.
            Text(
                text = subtitle,
                style = AppTypography.bodyMuted.copy(
                    color = if (isDanger || isAlert) AppColors.error else AppColors.textMuted.copy(alpha = alpha)
                )
            )
        }

        // Status indicators (loading spinner or error/warning counts)
        if (isStatusLoading) {
            // The loading spinner takes precedence over the count badge, so both are never shown
            // together.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = AppColors.primary,
                strokeWidth = 2.dp
            )
        } else if (errorCount > 0 || warningCount > 0) {
            // A single badge holds both counts. Its background is red when there is at least one
            // error and amber when there are only warnings. It is clickable only when
            // onStatusClick is given.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(AppDimensions.radiusSmall))
                    .background(if (errorCount > 0) AppColors.error.copy(alpha = 0.15f) else AppColors.warning.copy(alpha = 0.15f))
                    .then(if (onStatusClick != null) Modifier.clickable { onStatusClick() } else Modifier)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The error group is drawn only for a positive count. With 2 errors and 1 warning,
                // both groups appear side by side, the error group first.
                if (errorCount > 0) {
                    // Icon and number sit 2 dp apart and are centred vertically.
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The filled error icon uses the "Errors" description, so the number next
                        // to it is announced with context.
                        Icon(
                            imageVector = Icons.Filled.Error,
                            contentDescription = "Errors",
                            modifier = Modifier.size(16.dp),
                            tint = AppColors.error
                        )
                        // The error count is drawn as plain digits in bold red.
                        Text(
                            text = errorCount.toString(),
                            style = AppTypography.tiny.copy(color = AppColors.error, fontWeight = FontWeight.Bold)
                        )
                    }
                }
                // The warning group is drawn independently of the error group, only for a positive
                // warning count.
                if (warningCount > 0) {
                    // Same layout as the error group, so the two groups line up.
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The filled warning icon is tinted with the warning colour.
                        Icon(
                            imageVector = Icons.Filled.Warning,
                            contentDescription = "Warnings",
                            modifier = Modifier.size(16.dp),
                            tint = AppColors.warning
                        )
                        // The warning count is drawn as plain digits in bold warning colour.
                        Text(
                            text = warningCount.toString(),
                            style = AppTypography.tiny.copy(color = AppColors.warning, fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }
        }

        // Action button (icon-only when buttonIcon provided, otherwise text), shown only with a click handler
        if ((buttonText != null || buttonIcon != null) && onButtonClick != null) {
            // While loading, a spinner keeps the button's footprint: 36 dp wide for an icon
            // button, 60 dp for a text button. This stops the row from shifting when the capture
            // starts or ends.
            if (isButtonLoading) {
                // Fixed-size box that centres the spinner in the place the button would take.
                Box(
                    modifier = Modifier
                        .height(36.dp)
                        .width(if (buttonIcon != null) 36.dp else 60.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner is sized like the button icon it stands in for.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = AppColors.primary,
                        strokeWidth = 2.dp
                    )
                }
            } else if (buttonIcon != null) {
                // An icon button is preferred when both buttonIcon and buttonText are given. The
                // text then serves only as the icon's content description.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(AppDimensions.radiusDefault))
                        .border(
                            width = AppDimensions.borderWidth,
                            color = AppColors.border,
                            shape = RoundedCornerShape(AppDimensions.radiusDefault)
                        )
                        .clickable { onButtonClick() },
                    contentAlignment = Alignment.Center
                ) {
                    // In the DSLR call, no buttonText is passed, so this icon has no content
                    // description.
                    Icon(
                        imageVector = buttonIcon,
                        contentDescription = buttonText,
                        modifier = Modifier.size(20.dp),
                        tint = AppColors.textMuted
                    )
                }
            } else if (buttonText != null) {
                // Text-only path, used when buttonText is set and buttonIcon is null.
                AppSecondaryButton(
                    text = buttonText,
                    onClick = onButtonClick
                )
            }
        }
    }
}

/**
 * Shared empty click action. Being a top-level value, it is the same object on every
 * recomposition.
 */
private val NoOpAction: () -> Unit = {}

/**
 * Click action that opens a web page in an external app. It holds the State object rather than a
 * HomeUiState, so each invoke reads the latest viewId instead of the one present when the action
 * was created.
 */
private class ViewInBrowserAction(
    private val context: Context,
    private val uiState: State<HomeUiState>
) : () -> Unit {
    /**
     * Reads the state at click time, builds the address, and fires an ACTION_VIEW intent for it.
     */
    override fun invoke() {
        // The current viewId, taken from uiState.value when the action runs.
        val viewIdFromWebApp = uiState.value.viewId
        // A non-empty viewId is added as a query parameter, together with a fixed tab parameter.
        // Otherwise the base address is used with no parameters.
        val url = if (viewIdFromWebApp.isNotEmpty()) {
            "https://dev.webapp.example?viewId=$viewIdFromWebApp&tab=timer"
        } else {
            "https://dev.webapp.example"
        }
        // ACTION_VIEW with a parsed URI lets Android pick whichever app handles the address.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starts the activity from the context given to the constructor.
        context.startActivity(intent)
    }
}
