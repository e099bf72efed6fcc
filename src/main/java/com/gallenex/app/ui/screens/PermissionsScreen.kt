package com.gallenex.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.InstallMobile
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.gallenex.app.R
import com.gallenex.app.ui.components.AppCard
import com.gallenex.app.ui.components.AppSecondaryButton
import com.gallenex.app.ui.components.AppTopBarWithBack
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography
import com.gallenex.app.ui.viewmodel.PermissionsViewModel
import com.gallenex.camera.dslr.api.ConnectionState

/**
 * The permissions the app needs, each with its state and a way to ask: camera, notifications,
 * battery-optimisation exemption, installing unknown apps (for updates) and USB access to the DSLR.
 * The system states are read again whenever the screen resumes, e.g. after returning from Settings.
 */
@Composable
fun PermissionsScreen(
    onBack: () -> Unit,
    viewModel: PermissionsViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val dslrState by viewModel.dslrConnectionState.collectAsState()

    // Bumped on every resume and after each runtime request, so the checks below run again.
    var checkVersion by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, and the observer is removed on dispose. Adding it to an
    // already resumed lifecycle replays ON_RESUME, so the first composition bumps checkVersion
    // once as well.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) checkVersion++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The result value is ignored. The re-check reads the real state, which covers a denial too.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        checkVersion++
    }

    // Keyed on checkVersion, so the system is queried only after a bump, not on every
    // recomposition.
    val cameraGranted = remember(checkVersion) { isGranted(context, Manifest.permission.CAMERA) }
    val notificationsGranted = remember(checkVersion) {
        // Below API 33 notifications need no runtime permission, so they count as granted.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || isGranted(context, Manifest.permission.POST_NOTIFICATIONS)
    }
    val batteryExempt = remember(checkVersion) {
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
    }
    // This stays false unless the manifest declares REQUEST_INSTALL_PACKAGES.
    val installAllowed = remember(checkVersion) { context.packageManager.canRequestPackageInstalls() }
    // Both Settings intents below need the "package:" URI of this app.
    val packageUri = Uri.parse("package:${context.packageName}")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
    ) {
        AppTopBarWithBack(title = "Permissions", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(AppDimensions.paddingLg),
            verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)
        ) {
            // Only the four system checks are counted; the DSLR row is not. For example, camera
            // and notifications denied gives 2.
            val missing = listOf(cameraGranted, notificationsGranted, batteryExempt, installAllowed).count { !it }
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapSm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.checklist_24),
                    contentDescription = null,
                    modifier = Modifier.size(AppDimensions.iconLg)
                )
                Text(
                    if (missing == 0) "All required permissions granted" else "$missing required permissions missing",
                    style = AppTypography.bodyMuted
                )
            }

            PermissionRow(
                icon = Icons.Outlined.CameraAlt,
                title = "Camera",
                description = "Take photos with the phone camera",
                granted = cameraGranted,
                actionText = "Allow",
                onAction = { permissionLauncher.launch(Manifest.permission.CAMERA) }
            )
            // Below API 33 the action does nothing, but there the row is granted, so no button
            // shows.
            PermissionRow(
                icon = Icons.Outlined.Notifications,
                title = "Notifications",
                description = "Show the capture service notification",
                granted = notificationsGranted,
                actionText = "Allow",
                onAction = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            )
            // The Settings screen returns no result. The ON_RESUME bump re-reads the exemption
            // when the user comes back.
            PermissionRow(
                icon = Icons.Outlined.BatteryChargingFull,
                title = "Battery optimization",
                description = "Keep capturing in the background",
                granted = batteryExempt,
                actionText = "Disable",
                onAction = {
                    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri))
                }
            )
            // The user's choice is read again by the ON_RESUME bump after returning from Settings.
            PermissionRow(
                icon = Icons.Outlined.InstallMobile,
                title = "Install apps",
                description = "Install app updates",
                granted = installAllowed,
                actionText = "Open",
                onAction = {
                    context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri))
                }
            )

            // The DSLR row reads the connection state: a camera waiting for permission can be
            // asked; Connected is the only granted state.
            val dslrModel = viewModel.dslrModelName
            // granted comes from the view model, not from dslrState. The button appears only in
            // WaitingPermission. dslrState is a delegated property and is not smart-cast, so the
            // Error branch casts explicitly.
            PermissionRow(
                icon = Icons.Outlined.Usb,
                title = "External camera (USB)",
                description = when (dslrState) {
                    is ConnectionState.Connected -> "$dslrModel connected"
                    is ConnectionState.Connecting -> "Connecting to $dslrModel..."
                    is ConnectionState.WaitingPermission -> "$dslrModel needs USB access"
                    is ConnectionState.Error -> "Error: ${(dslrState as ConnectionState.Error).error.message}"
                    ConnectionState.Disconnected -> "No camera detected"
                },
                granted = viewModel.isDslrPermissionGranted,
                actionText = if (dslrState is ConnectionState.WaitingPermission) "Grant" else null,
                onAction = { viewModel.requestDslrPermission() }
            )
        }
    }
}

/**
 * Compares with PERMISSION_GRANTED; a denied permission is false.
 */
private fun isGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * One permission: icon, title, state line and, while not granted, the button that asks for it.
 * A null actionText shows no button.
 */
@Composable
private fun PermissionRow(
    icon: ImageVector,
    title: String,
    description: String,
    granted: Boolean,
    actionText: String?,
    onAction: () -> Unit
) {
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(AppDimensions.paddingLg)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapMd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Green when granted, red otherwise, matching the state line.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (granted) AppColors.success else AppColors.error,
                modifier = Modifier.size(AppDimensions.iconLg)
            )
            // weight(1f) takes the remaining width, which pushes the check icon or button to the
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = AppTypography.body)
                Text(
                    if (granted) "Granted" else "Not granted",
                    style = AppTypography.tiny.copy(color = if (granted) AppColors.success else AppColors.error)
                )
                Text(description, style = AppTypography.tiny)
            }
            // A granted row shows the check icon instead of a button. A row that is not granted
            // shows the button only when actionText is set.
            if (granted) {
                Icon(
                    imageVector = Icons.Outlined.CheckCircle,
                    contentDescription = "Granted",
                    tint = AppColors.success,
                    modifier = Modifier.size(AppDimensions.iconMd)
                )
            } else if (actionText != null) {
                AppSecondaryButton(text = actionText, onClick = onAction, small = true)
            }
        }
    }
}
