package com.gallenex.app.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.gallenex.app.data.model.TestShotMetadata
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography
import com.gallenex.app.ui.viewmodel.DslrTestShotState
import java.io.File

/**
 * Internal phase configuration.
 */
private data class PhaseConfig(
    val startPercent: Float,
    val endPercent: Float,
    val estimatedDurationMs: Long,
    val message: String
)

/**
 * The phases a DSLR capture reports: "capturing" is set when the shot starts, and the vendor
 * strategies report "processing" and then "transferring". An unknown phase shows the first one.
 */
private val PHASES = mapOf(
    "capturing" to PhaseConfig(0f, 40f, 3_000L, "Taking photo..."),
    "processing" to PhaseConfig(40f, 70f, 3_000L, "Camera is processing..."),
    "transferring" to PhaseConfig(70f, 95f, 5_000L, "Downloading photo...")
)

/**
 * Full-screen overlay for a local DSLR test shot: phase progress while capturing, then the photo
 * with its metadata, or the error. Taps outside the card are swallowed; only Close dismisses.
 */
@Composable
fun DslrTestShotOverlay(
    state: DslrTestShotState,
    onDismiss: () -> Unit
) {
    /**
     * A click handler with no indication swallows taps on the dimmed backdrop. Nothing beneath the
     * overlay receives them, and the overlay itself ignores them.
     */
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        AppCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppDimensions.paddingLg),
            padding = PaddingValues(AppDimensions.paddingLg)
        ) {
            when (state) {
                is DslrTestShotState.Capturing -> CapturingContent(state.phase)
                is DslrTestShotState.Success -> SuccessContent(state.photoFile, state.metadata, onDismiss)
                is DslrTestShotState.Error -> ErrorContent(state.message, onDismiss)
                // Idle draws an empty card.
                DslrTestShotState.Idle -> Unit
            }
        }
    }
}

@Composable
private fun CapturingContent(phase: String) {
    // An unknown phase falls back to "capturing" instead of throwing. getValue would throw only if
    // that key were taken out of PHASES.
    val config = PHASES[phase] ?: PHASES.getValue("capturing")
    // The bar runs from the phase's start to its end over the estimated duration and waits there
    // until the next phase arrives.
    val progress = remember(phase) { Animatable(config.startPercent / 100f) }
    // Keyed on phase, so each new phase restarts from its own start. For example, "processing"
    // animates from 0.40 to 0.70 over 3000 ms. If it arrives while "capturing" is still at 0.25,
    // the bar jumps forward to 0.40.
    LaunchedEffect(phase) {
        progress.animateTo(
            targetValue = config.endPercent / 100f,
            animationSpec = tween(config.estimatedDurationMs.toInt(), easing = LinearEasing)
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)) {
        Text("Test shot", style = AppTypography.h2)
        Text(config.message, style = AppTypography.bodyMuted)
        // The lambda form lets the indicator read the animated value itself, so this column does
        // not recompose every frame.
        LinearProgressIndicator(
            progress = { progress.value },
            modifier = Modifier.fillMaxWidth(),
            color = AppColors.primary,
            trackColor = AppColors.border
        )
    }
}

@Composable
private fun SuccessContent(photoFile: File, metadata: TestShotMetadata, onDismiss: () -> Unit) {
    // Decoded once per file, scaled down so a full-size DSLR JPEG stays small in memory.
    val bitmap = remember(photoFile) {
        // With inJustDecodeBounds set, only the size is read and no pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photoFile.absolutePath, bounds)
        var sampleSize = 1
        // The sample size doubles while halving again still leaves at least 1024 px of width. For
        // example, a 6000 px image gives 6000/2 = 3000 and then 6000/4 = 1500, but stops at 6000/8
        // = 750. That leaves a sample size of 4 and a width of about 1500 px. An image at or under
        // 2047 px, or one whose bounds could not be read, keeps a sample size of 1.
        while (bounds.outWidth / (sampleSize * 2) >= 1024) sampleSize *= 2
        // Returns null when the file cannot be decoded; that case shows "Preview unavailable".
        BitmapFactory.decodeFile(photoFile.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }

    // The column scrolls so the metadata rows and Close stay reachable on short screens. The image
    // is capped at 320 dp.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)
    ) {
        Text("Test shot", style = AppTypography.h2)
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Test shot photo",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .clip(RoundedCornerShape(AppDimensions.radiusDefault)),
                contentScale = ContentScale.Fit
            )
        } else {
            Text("Preview unavailable", style = AppTypography.bodyMuted)
        }
        MetadataRow("Camera", metadata.camera)
        // The numeric fields are shown as their plain toString() values.
        MetadataRow("ISO", metadata.iso.toString())
        MetadataRow("Shutter", metadata.shutterSpeed)
        MetadataRow("Aperture", metadata.aperture)
        MetadataRow("EV", metadata.evCompensation.toString())
        MetadataRow("Focus", metadata.focusMode)
        MetadataRow("HDR", metadata.hdrMode)
        AppPrimaryButton(text = "Close", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun ErrorContent(message: String, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppDimensions.gapMd)
    ) {
        // No content description, because the title below already states the failure.
        Icon(
            imageVector = Icons.Filled.Error,
            contentDescription = null,
            tint = AppColors.error,
            modifier = Modifier.size(AppDimensions.icon2xl)
        )
        Text("Test shot failed", style = AppTypography.h2.copy(color = AppColors.error))
        Text(message, style = AppTypography.bodyMuted.copy(textAlign = TextAlign.Center))
        AppSecondaryButton(text = "Close", onClick = onDismiss)
    }
}

@Composable
private fun MetadataRow(label: String, value: String) {
    // SpaceBetween puts the label at the start and the value at the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, style = AppTypography.bodyMuted)
        Text(value, style = AppTypography.body)
    }
}
