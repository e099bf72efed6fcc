package com.gallenex.app.ui.screens

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.gallenex.app.R
import com.gallenex.app.ui.components.AppCardWithHeader
import com.gallenex.app.ui.components.AppPrimaryButton
import com.gallenex.app.ui.components.AppSecondaryButton
import com.gallenex.app.ui.components.AppStatusCard
import com.gallenex.app.ui.components.AppTopBarWithBack
import com.gallenex.app.ui.components.CardStatus
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography
import com.gallenex.app.ui.viewmodel.MainScreenViewModel
import java.util.Locale

/**
 * Device status: battery, storage, network, app and capture state, the cameras found, the OEM
 * battery-settings prompt and the USB details. The values come from MainScreenViewModel, which
 * polls them on the heartbeat interval.
 */
@Composable
fun StatusScreen(
    onBack: () -> Unit,
    viewModel: MainScreenViewModel = hiltViewModel()
) {
    // Every change to uiState recomposes the screen, so the rows follow the view model's polling
    // while the screen is open.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Read when the screen opens; reopening the screen reads it again.
    val usbInfo = remember { readUsbDebugInfo(context) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
    ) {
        AppTopBarWithBack(title = "Device Status", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(AppDimensions.paddingLg),
            verticalArrangement = Arrangement.spacedBy(AppDimensions.gapLg)
        ) {
            // OEM battery settings prompt, shown until confirmed or skipped
            if (state.isAggressiveOem && !state.oemConfigConfirmed) {
                AppStatusCard(status = CardStatus.Warning, modifier = Modifier.fillMaxWidth()) {
                    Text("Battery settings", style = AppTypography.h3.copy(color = AppColors.warning))
                    Text(
                        "${state.deviceManufacturer} devices stop background apps. Allow Gallenex to run in the background and disable battery saving for it, then confirm.",
                        style = AppTypography.bodyMuted
                    )
                    Row(
                        modifier = Modifier.padding(top = AppDimensions.gapMd),
                        horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapSm)
                    ) {
                        AppPrimaryButton(text = "Done", onClick = { viewModel.confirmOemConfig() }, small = true)
                        AppSecondaryButton(text = "Skip", onClick = { viewModel.skipOemConfig() }, small = true)
                    }
                }
            }

            AppCardWithHeader(
                title = "Device",
                modifier = Modifier.fillMaxWidth(),
                trailing = {
                    Image(
                        painter = painterResource(R.drawable.ic_mobile_cast),
                        contentDescription = null,
                        modifier = Modifier.size(AppDimensions.iconLg)
                    )
                }
            ) {
                StatusRow("Model", state.deviceModel)
                StatusRow("Android", state.androidVersion)
                StatusRow("Manufacturer", state.deviceManufacturer)
                StatusRow("App state", state.appState)
                // Lets the prompt be shown again after it was confirmed. On other manufacturers
                // neither the prompt nor this row appears.
                if (state.isAggressiveOem && state.oemConfigConfirmed) {
                    // Once confirmed, the prompt can be brought back from here.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Battery settings confirmed", style = AppTypography.bodyMuted)
                        AppSecondaryButton(text = "Reset", onClick = { viewModel.resetOemConfig() }, small = true)
                    }
                }
            }

            AppCardWithHeader(title = "Battery", modifier = Modifier.fillMaxWidth()) {
                // Red only when strictly below the threshold: with a threshold of 20, level 19 is
                // red and 20 keeps the default colour.
                StatusRow("Level", "${state.batteryLevel}%", if (state.batteryLevel < state.mobileConfig.batteryThresholdPercent) AppColors.error else null)
                StatusRow("Charging", if (state.batteryCharging) "Yes" else "No", if (state.batteryCharging) AppColors.success else AppColors.warning)
                StatusRow(
                    "Battery optimization",
                    if (state.isBatteryOptimizationActive) "Active" else "Disabled",
                    if (state.isBatteryOptimizationActive) AppColors.warning else AppColors.success
                )
            }

            AppCardWithHeader(title = "Storage", modifier = Modifier.fillMaxWidth()) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                StatusRow("Used", String.format(Locale.US, "%.1f GB", state.storageUsedGB))
                StatusRow("Total", String.format(Locale.US, "%.1f GB", state.storageTotalGB))
                // Free is derived, not read: 64.0 total and 21.3 used shows 42.7. Each row is
                // rounded on its own, so the three figures need not add up exactly.
                StatusRow("Free", String.format(Locale.US, "%.1f GB", state.storageTotalGB - state.storageUsedGB))
            }

            AppCardWithHeader(title = "Network", modifier = Modifier.fillMaxWidth()) {
                StatusRow("Type", state.networkType)
                StatusRow("Signal", state.signalStrength.toString())
            }

            AppCardWithHeader(title = "Capture", modifier = Modifier.fillMaxWidth()) {
                StatusRow("Capturing", if (state.isCapturing) "Yes" else "No")
                StatusRow(
                    "Suspended",
                    if (state.isSuspended) (state.suspendReason ?: "Yes") else "No",
                    if (state.isSuspended) AppColors.error else null
                )
                StatusRow("Uploads", if (state.isUploadBlocked) "Blocked" else "Allowed", if (state.isUploadBlocked) AppColors.warning else null)
            }

            AppCardWithHeader(title = "Cameras", modifier = Modifier.fillMaxWidth()) {
                // With an empty list only this placeholder is drawn, since the forEach below draws
                // nothing.
                if (state.cameras.isEmpty()) {
                    Text("No cameras detected", style = AppTypography.bodyMuted)
                }
                state.cameras.forEach { camera ->
                    StatusRow(
                        camera.lens,
                        String.format(Locale.US, "%.1f MP · f/%.1f%s", camera.megapixels, camera.aperture, if (camera.supportsRaw) " · RAW" else "")
                    )
                }
            }

            AppCardWithHeader(title = "USB", modifier = Modifier.fillMaxWidth()) {
                StatusRow("Device owner", if (usbInfo.isDeviceOwner) "Yes" else "No")
                StatusRow("Lock task mode", usbInfo.lockTaskModeState)
                StatusRow("USB data signaling", usbInfo.usbDataSignaling)
                StatusRow("Devices", usbInfo.deviceCount.toString())
                usbInfo.devices.forEach { device ->
                    Text(device, style = AppTypography.monoSmall)
                }
            }
        }
    }
}

/**
 * Label on the left and value on the right. A null valueColor keeps the body style's own colour.
 */
@Composable
private fun StatusRow(label: String, value: String, valueColor: Color? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppDimensions.paddingXs),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, style = AppTypography.bodyMuted)
        Text(value, style = if (valueColor != null) AppTypography.body.copy(color = valueColor) else AppTypography.body)
    }
}

/**
 * USB device debug info.
 */
private data class UsbDebugInfo(
    val isDeviceOwner: Boolean,
    val lockTaskModeState: String,
    val usbDataSignaling: String,
    val deviceCount: Int,
    val devices: List<String>
)

/**
 * Read on the calling thread each time the screen is composed fresh. It is not refreshed while the
 * screen stays open.
 */
private fun readUsbDebugInfo(context: Context): UsbDebugInfo {
    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Any state other than locked or pinned, including no lock task at all, shows "none".
     */
    val lockTaskMode = when (activityManager.lockTaskModeState) {
        ActivityManager.LOCK_TASK_MODE_LOCKED -> "locked"
        ActivityManager.LOCK_TASK_MODE_PINNED -> "pinned"
        else -> "none"
    }
    // USB data signaling can only be queried from Android 12 on.
    val usbDataSignaling = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // If the query throws, the row shows "unknown" and the screen still opens.
        runCatching { if (dpm.isUsbDataSignalingEnabled) "enabled" else "disabled" }.getOrDefault("unknown")
    } else {
        "unknown"
    }
    /**
     * The product name falls back to the device name. The ids are four lowercase hex digits, so
     * vendorId 4660 shows as "1234".
     */
    val devices = usbManager.deviceList.values.map { device ->
        String.format(Locale.US, "%s (%04x:%04x)", device.productName ?: device.deviceName, device.vendorId, device.productId)
    }

    /**
     * deviceCount is taken from the same list, so it always matches the lines drawn below it.
     */
    return UsbDebugInfo(
        isDeviceOwner = dpm.isDeviceOwnerApp(context.packageName),
        lockTaskModeState = lockTaskMode,
        usbDataSignaling = usbDataSignaling,
        deviceCount = devices.size,
        devices = devices
    )
}
