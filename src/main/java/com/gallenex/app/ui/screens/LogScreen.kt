/*
 * Shows the upload queue status as a column of cards built from the state that LogViewModel
 * exposes. LogScreen collects uiState and shows a spinner while loading. Otherwise it picks cards
 * from the online flag and the local pending and failed counts. StatusCard draws each card as an
 * icon, a coloured title, a muted description and an optional trailing action. The screen's only
 * call back into the view model is retryFailedUploads, from the failed card's button.
 */
package com.gallenex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.hilt.navigation.compose.hiltViewModel
import com.gallenex.app.ui.components.AppButton
import com.gallenex.app.ui.components.AppCard
import com.gallenex.app.ui.components.AppTopBarWithBack
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography
import com.gallenex.app.ui.viewmodel.LogViewModel

/**
 * Navigation stays with the caller through onBack; the view model defaults to the Hilt-provided
 * instance, and a caller can pass its own.
 */
@Composable
fun LogScreen(
    onBack: () -> Unit,
    viewModel: LogViewModel = hiltViewModel()
) {
    // The delegate reads the latest state, so each new emission recomposes the screen and the
    // cards are chosen again.
    val state by viewModel.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
    ) {
        AppTopBarWithBack(
            title = "Upload Status",
            onBack = onBack
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(AppDimensions.paddingLg)
        ) {
            // While loading, the spinner replaces every card, so no counts from an unfinished
            // state are shown.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = AppColors.primary
                )
            } else {
                // The four checks below are independent, so cards can stack: offline with 2 failed
                // shows the offline and failed cards, and online with 3 pending and 1 failed shows
                // the failed and uploading cards.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)
                ) {
                    // Offline status
                    if (!state.isOnline) {
                        // With 4 queued the description reads "4 photos queued, will upload when
                        // online"; with 0 it falls back to the local storage message.
                        StatusCard(
                            icon = Icons.Outlined.CloudOff,
                            iconColor = AppColors.warning,
                            title = "Offline",
                            description = if (state.localPendingCount > 0) {
                                "${state.localPendingCount} photos queued, will upload when online"
                            } else {
                                "Photos will be stored locally until connection is restored"
                            }
                        )
                    }

                    // Failed uploads
                    if (state.localFailedCount > 0) {
                        // Only this card passes an action; its label and enabled flag both follow
                        // isRetrying, so during a retry the button reads "Retrying..." and cannot
                        // be tapped again.
                        StatusCard(
                            icon = Icons.Default.Error,
                            iconColor = AppColors.error,
                            title = "${state.localFailedCount} failed",
                            description = "These photos couldn't be uploaded",
                            action = {
                                AppButton(
                                    text = if (state.isRetrying) "Retrying..." else "Retry All",
                                    onClick = { viewModel.retryFailedUploads() },
                                    enabled = !state.isRetrying
                                )
                            }
                        )
                    }

                    // In progress
                    if (state.isOnline && state.localPendingCount > 0) {
                        // Needs isOnline because the offline card already reports the pending
                        // count while disconnected.
                        StatusCard(
                            icon = Icons.Outlined.CloudDone,
                            iconColor = AppColors.primary,
                            title = "Uploading",
                            description = "${state.localPendingCount} photos in queue"
                        )
                    }

                    // All good
                    if (state.isOnline && state.localPendingCount == 0 && state.localFailedCount == 0) {
                        // Both counts must be zero, so one failed photo with nothing pending
                        // leaves only the failed card.
                        StatusCard(
                            icon = Icons.Outlined.CloudDone,
                            iconColor = AppColors.success,
                            title = "All synced",
                            description = "Photos are uploading normally"
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusCard(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    description: String,
    action: (@Composable () -> Unit)? = null
) {
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(AppDimensions.paddingLg)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapLg),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription makes accessibility services skip the icon and rely on the
            // title beside it.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = iconColor,
                modifier = Modifier.size(AppDimensions.iconLg)
            )
            
            // weight(1f) gives the text all width left after the icon and action, pushing any
            // action to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppDimensions.gapXs)
            ) {
                Text(
                    text = title,
                    style = AppTypography.h3.copy(color = iconColor)
                )
                Text(
                    text = description,
                    style = AppTypography.bodyMuted
                )
            }
            
            // Without an action nothing is drawn here and the text fills the row.
            action?.invoke()
        }
    }
}
