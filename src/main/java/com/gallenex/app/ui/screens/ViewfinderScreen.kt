package com.gallenex.app.ui.screens

import android.Manifest
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.util.Log
import android.util.Size
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.gallenex.app.camera.Camera2PreviewController
import com.gallenex.app.service.CaptureService
import com.gallenex.app.ui.components.AppPrimaryButton
import com.gallenex.app.ui.components.AppSecondaryButton
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography
import com.gallenex.app.ui.viewmodel.ViewfinderViewModel
import kotlinx.coroutines.delay

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ViewfinderScreen(
    onBack: () -> Unit,
    viewModel: ViewfinderViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)

    val availableCameras by viewModel.availableCameras.collectAsState()
    val currentLens by viewModel.currentLens.collectAsState()

    var selectedCameraIndex by remember { mutableIntStateOf(0) }
    // One controller per composition; it is released only in onDispose below, so it must not be
    // recreated while the screen is shown.
    val previewController = remember { Camera2PreviewController(context) }
    val surfaceTextureState = remember { mutableStateOf<SurfaceTexture?>(null) }
    var previewSize by remember { mutableStateOf(Size(1920, 1440)) }
    var viewSize by remember { mutableStateOf(Size(0, 0)) }

    // Timeout countdown (2 minutes max)
    var remainingSeconds by remember { mutableIntStateOf(120) }
    // True only for the last ten seconds, 10 down to 1; it is false at 0, when the screen is
    // already closing.
    val showTimer = remainingSeconds <= 10 && remainingSeconds > 0

    // Select camera based on Firebase setting
    LaunchedEffect(currentLens, availableCameras) {
        if (availableCameras.isNotEmpty()) {
            // A null stored lens is treated as "normal".
            val targetLens = currentLens ?: "normal"
            // An unknown or missing lens falls back to index 0 instead of -1, which would make
            // getOrNull return null and show no preview.
            val targetIndex = availableCameras.indexOfFirst { it.lens == targetLens }.takeIf { it >= 0 } ?: 0
            // Only reassigns on a real change, so a repeated emission of the same lens does not
            // restart the preview effect.
            if (targetIndex != selectedCameraIndex) {
                Log.d("ViewfinderScreen", "Lens from Firebase: $currentLens -> index $targetIndex")
                selectedCameraIndex = targetIndex
            }
        }
    }

    // Request permission if needed
    LaunchedEffect(Unit) {
        if (!cameraPermissionState.status.isGranted) {
            cameraPermissionState.launchPermissionRequest()
        }
    }

    // Countdown timer - auto close after 2 minutes
    LaunchedEffect(Unit) {
        // Counts down from 120 one second at a time and then calls onBack, so the screen closes
        // after about two minutes even with no input. Leaving earlier cancels this coroutine, so
        // onBack is not called twice.
        while (remainingSeconds > 0) {
            delay(1000)
            remainingSeconds--
        }
        Log.d("ViewfinderScreen", "Timeout reached, auto-closing viewfinder")
        onBack()
    }

    // Restarts whenever permission, selected index, surface or camera list changes, so a new
    // surface after a destroy/recreate reopens the preview without any other trigger. Each early
    // return leaves the current preview untouched until a later key change supplies the missing
    // piece.
    LaunchedEffect(cameraPermissionState.status.isGranted, selectedCameraIndex, surfaceTextureState.value, availableCameras) {
        if (!cameraPermissionState.status.isGranted) return@LaunchedEffect

        val surfaceTexture = surfaceTextureState.value ?: return@LaunchedEffect
        // The index can be stale if the camera list shrinks; getOrNull skips the switch instead of
        // throwing, and the lens effect above then pulls the index back into range.
        val capabilities = availableCameras.getOrNull(selectedCameraIndex) ?: return@LaunchedEffect

        val physicalCameraId = viewModel.getPhysicalCameraIdForLens(capabilities.lens)
        val zoomRatio = viewModel.getZoomRatioForLens(capabilities.lens) ?: 1.0f

        // Get optimal preview size for this physical camera
        val targetWidth = viewSize.width.takeIf { it > 0 } ?: 1080
        val targetHeight = viewSize.height.takeIf { it > 0 } ?: 1920
        val optimalSize = previewController.getOptimalPreviewSize(targetWidth, targetHeight, physicalCameraId)
        // Writing previewSize changes rotatedPreviewAspectRatio, which resizes the AndroidView and
        // can fire onSurfaceTextureSizeChanged.
        previewSize = optimalSize

        Log.d("ViewfinderScreen", "Switching to ${capabilities.lens}: physical=${physicalCameraId}, zoom=${zoomRatio}, previewSize=${optimalSize.width}x${optimalSize.height}, aspectRatio=${optimalSize.width.toFloat() / optimalSize.height}")

        previewController.switchCamera(
            surfaceTexture = surfaceTexture,
            previewSize = optimalSize,
            physicalCameraId = physicalCameraId,
            zoomRatio = zoomRatio
        ) { errorMessage ->
            Log.e("ViewfinderScreen", "Preview error: $errorMessage")
        }
    }

    // Pause capture while viewfinder is active
    DisposableEffect(Unit) {
        // Set on entry and cleared in onDispose, so capture is resumed on every exit path: back
        // button, timeout, or leaving the screen.
        CaptureService.setViewfinderActive(true)
        Log.d("ViewfinderScreen", "Viewfinder opened, capture paused")

        onDispose {
            // The controller is released before capture resumes, so the preview and the capture
            // service never hold the camera at the same time.
            previewController.release()
            CaptureService.setViewfinderActive(false)
            Log.d("ViewfinderScreen", "Viewfinder closed, capture resumed")
        }
    }

    // Calculate rotated aspect ratio (swap width/height for portrait preview)
    val rotatedPreviewAspectRatio = previewSize.height.toFloat() / previewSize.width.toFloat()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Permission is checked on each recomposition, so a grant after the dialog swaps the
        // message for the preview without restarting the screen.
        if (cameraPermissionState.status.isGranted) {
            AndroidView(
                factory = { ctx ->
                    TextureView(ctx).apply {
                        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(
                                surface: SurfaceTexture,
                                width: Int,
                                height: Int
                            ) {
                                // This lambda is created once in factory, so
                                // rotatedPreviewAspectRatio logged here is the value from the
                                // first composition, not the current one.
                                Log.d("ViewfinderScreen", "Surface available: ${width}x${height}, rotatedAspect=$rotatedPreviewAspectRatio")
                                viewSize = Size(width, height)
                                // Setting the surface is what lets the preview effect run for the
                                // first time.
                                surfaceTextureState.value = surface

                                applyRotationTransform(this@apply, width, height)
                            }

                            override fun onSurfaceTextureSizeChanged(
                                surface: SurfaceTexture,
                                width: Int,
                                height: Int
                            ) {
                                Log.d("ViewfinderScreen", "Surface size changed: ${width}x${height}")
                                viewSize = Size(width, height)

                                // Re-apply transform on size change
                                applyRotationTransform(this@apply, width, height)
                            }

                            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                                Log.d("ViewfinderScreen", "Surface destroyed")
                                // The preview stops before the surface is cleared; returning true
                                // lets the TextureView release the SurfaceTexture, and the null
                                // state stops the effect from reusing it.
                                previewController.stopPreview()
                                surfaceTextureState.value = null
                                return true
                            }

                            // Called for every frame, so it is kept empty.
                            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(rotatedPreviewAspectRatio)
            )

            // Back button
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(AppDimensions.paddingLg)
                    .size(AppDimensions.buttonHeightSmall)
                    .clip(RoundedCornerShape(AppDimensions.radiusSmall))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(AppDimensions.iconLg),
                    tint = Color.White
                )
            }

            // Timeout countdown display (shown in last 10 seconds)
            if (showTimer) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(top = AppDimensions.paddingLg)
                        .clip(RoundedCornerShape(AppDimensions.radiusDefault))
                        .background(AppColors.warning.copy(alpha = 0.9f))
                        .padding(horizontal = AppDimensions.paddingLg, vertical = AppDimensions.paddingSm)
                ) {
                    Text(
                        text = "Timeout in $remainingSeconds s",
                        color = Color.Black,
                        style = AppTypography.body.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }

            // Camera switch buttons
            if (availableCameras.size > 1) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = AppDimensions.padding2xl),
                    horizontalArrangement = Arrangement.spacedBy(AppDimensions.gapSm),
                    verticalAlignment = Alignment.Top
                ) {
                    availableCameras.forEachIndexed { index, capabilities ->
                        val isSelected = index == selectedCameraIndex
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(AppDimensions.radiusPill))
                                .background(if (isSelected) AppColors.primary else Color.Black.copy(alpha = 0.5f))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {
                                        selectedCameraIndex = index
                                        viewModel.saveLensSelection(capabilities.lens)
                                    }
                                )
                                .padding(horizontal = AppDimensions.paddingLg, vertical = AppDimensions.paddingSm),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = getLensDisplayName(capabilities.lens),
                                color = Color.White,
                                style = if (isSelected) AppTypography.button.copy(fontWeight = FontWeight.Bold) else AppTypography.button
                            )
                        }
                    }
                }
            }
        } else {
            // Permission not granted
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(AppDimensions.paddingXl),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "Camera permission required",
                    color = Color.White,
                    style = AppTypography.h2
                )
                Spacer(modifier = Modifier.height(AppDimensions.gapLg))
                AppPrimaryButton(
                    text = "Grant Permission",
                    onClick = { cameraPermissionState.launchPermissionRequest() }
                )
                Spacer(modifier = Modifier.height(AppDimensions.gapLg))
                AppSecondaryButton(
                    text = "Go Back",
                    onClick = onBack
                )
            }
        }
    }
}

/**
 * Any value other than "tele" or "wide", including "normal" and unknown strings, is labelled
 * Normal.
 */
private fun getLensDisplayName(lens: String): String {
    return when (lens) {
        "tele" -> "Tele"
        "wide" -> "Wide"
        else -> "Normal"
    }
}

/**
 * Resets the texture view to an identity transform, so the preview is shown without rotation.
 */
private fun applyRotationTransform(textureView: TextureView, viewWidth: Int, viewHeight: Int) {
    // Keep the image in portrait mode - clear any rotation
    val matrix = Matrix()
    // Rotation 0 gives an identity matrix; calling this on every size change clears any transform
    // set earlier, so the frame is only scaled by the aspect-ratio layout.
    matrix.setRotate(0f)
    textureView.setTransform(matrix)
    Log.d("ViewfinderScreen", "Applied identity transform: view=${viewWidth}x${viewHeight}")
}
