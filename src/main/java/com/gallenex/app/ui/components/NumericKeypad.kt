/*
 * Draws a numeric keypad as a grid of four rows of three: keys 1 to 9, then an empty slot, 0 and
 * backspace. NumericKeypad works out every size from the app's responsive digit-box dimensions so
 * the keypad matches the width of a row of six digit boxes, and sends each digit to onDigitClick
 * as a string. Each private button keeps its own pressed state, and that state drives an animated
 * corner radius, background alpha and content colour. Digit keys report a tap only after release,
 * while backspace fires on touch-down and repeats while held.
 */
package com.gallenex.app.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import kotlinx.coroutines.delay

/**
 * Arranges the keys in rows with the same spacing between rows and between keys, centred
 * horizontally inside the caller's modifier.
 */
@Composable
fun NumericKeypad(
    onDigitClick: (String) -> Unit,
    onBackspaceClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val digitBoxSize = AppDimensions.responsiveDigitBoxSize()
    val digitGap = AppDimensions.responsiveDigitGap()
    // This is the width of six digit boxes plus the five gaps between them; for example, 48dp
    // boxes with 8dp gaps give 288 + 40 = 328dp.
    val accurateTotalWidth = digitBoxSize * 6 + digitGap * 5
    // The spacing is 2.5 times the gap, so 8dp gives 20dp, and it is used both between keys and
    // between rows.
    val spacing = digitGap * 2.5f
    // Removes the two spaces between three keys in a row: 328 - 40 = 288dp in the example.
    val availableForButtons = accurateTotalWidth - (spacing * 2)
    // In the example 288 / 3 = 96dp, which the cap cuts to 80dp, so keys never grow past 80dp on
    // wide screens.
    val buttonSize = (availableForButtons / 3).coerceAtMost(80.dp)
    // The label is 40% of the key size taken as a number, so an 80dp key gets 32sp text.
    val textSize = (buttonSize.value * 0.4f).sp
    
    // Scales a 25dp icon in proportion to an 80dp key, so a 60dp key gets an 18.75dp icon.
    val backspaceIconSize = 25.dp * (buttonSize.value / 80f)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            KeypadDigitButton("1", buttonSize, textSize) { onDigitClick("1") }
            KeypadDigitButton("2", buttonSize, textSize) { onDigitClick("2") }
            KeypadDigitButton("3", buttonSize, textSize) { onDigitClick("3") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            KeypadDigitButton("4", buttonSize, textSize) { onDigitClick("4") }
            KeypadDigitButton("5", buttonSize, textSize) { onDigitClick("5") }
            KeypadDigitButton("6", buttonSize, textSize) { onDigitClick("6") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            KeypadDigitButton("7", buttonSize, textSize) { onDigitClick("7") }
            KeypadDigitButton("8", buttonSize, textSize) { onDigitClick("8") }
            KeypadDigitButton("9", buttonSize, textSize) { onDigitClick("9") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // An empty box the size of a key keeps 0 under 8 and backspace under 9.
            Spacer(modifier = Modifier.size(buttonSize))
            KeypadDigitButton("0", buttonSize, textSize) { onDigitClick("0") }
            KeypadBackspaceButton(buttonSize, backspaceIconSize, onBackspaceClick)
        }
    }
}

@Composable
private fun KeypadDigitButton(
    digit: String,
    size: Dp,
    textSize: TextUnit,
    onClick: () -> Unit
) {
    // The pressed flag belongs to each key; it is set and cleared only by the press handler below.
    var isPressed by remember { mutableStateOf(false) }
    
    // Half the size makes the idle button a full circle; pressing morphs it to 20% corners.
    val idleCornerRadius = size * 0.5f
    val pressedCornerRadius = size * 0.2f
    val currentCornerRadius by animateDpAsState(
        targetValue = if (isPressed) pressedCornerRadius else idleCornerRadius,
        animationSpec = tween(50),
        label = "cornerRadius"
    )

    // These are alpha values for the white background, so the key is faint at rest and nearly
    // solid while pressed.
    val minAlpha = 0.08f
    val maxAlpha = 0.7f
    val currentAlpha by animateFloatAsState(
        targetValue = if (isPressed) maxAlpha else minAlpha,
        animationSpec = tween(50),
        label = "buttonAlpha"
    )

    // Text switches to the background colour while pressed so it stays readable on the bright
    // fill.
    val textColor = if (isPressed) AppColors.bg else AppColors.text

    val baseModifier = Modifier
        .size(size)
        .clip(RoundedCornerShape(currentCornerRadius))
        .background(Color.White.copy(alpha = currentAlpha))
        .pointerInput(Unit) {
            detectTapGestures(
                onPress = {
                    isPressed = true
                    val pressStartTime = System.currentTimeMillis()

                    // Wait until the press is released or cancelled.
                    val released = tryAwaitRelease()

                    // Keep the pressed look visible for at least minMs.
                    val pressEndTime = System.currentTimeMillis()
                    val duration = pressEndTime - pressStartTime
                    val minMs = 80L
                    if (duration < minMs) {
                        // Short taps are padded to 80 ms so the pressed colours can be seen.
                        // onClick fires only after this wait and only after a real release, not
                        // for a cancelled press.
                        delay(minMs - duration)
                    }

                    isPressed = false
                    if (released) onClick()
                }
            )
        }

    Box(
        modifier = baseModifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = digit,
            color = textColor,
            fontSize = textSize,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Unlike the digit keys, this key deletes at once on touch-down and keeps deleting while the
 * finger stays down.
 */
@Composable
private fun KeypadBackspaceButton(
    size: Dp,
    iconSize: Dp,
    onClick: () -> Unit
) {
    var isPressed by remember {
        mutableStateOf(false)
    }

    val idleCornerRadius = size * 0.5f // more round
    val pressedCornerRadius = size * 0.2f // more box-like
    val currentCornerRadius by animateDpAsState(
        targetValue = if (isPressed) pressedCornerRadius else idleCornerRadius,
        animationSpec = tween(50),
        label = "cornerRadius"
    )

    // These alphas are a little higher than the digit keys' values, so backspace stands out
    // slightly at rest and when pressed.
    val minAlpha = 0.15f
    val maxAlpha = 0.75f
    val currentAlpha by animateFloatAsState(
        targetValue = if (isPressed) maxAlpha else minAlpha,
        animationSpec = tween(50),
        label = "buttonAlpha"
    )

    val iconColor = if (isPressed) {
        AppColors.bg
    } else {
        AppColors.text
    }

    // Rapid backspace: while finger is held, start rapid after initial delay
    LaunchedEffect(isPressed) {
        if (isPressed) {
            delay(400)
            while (isPressed) {
                onClick()
                delay(100)
            }
        }
    }

    val baseModifier = Modifier
        .size(size)
        .clip(RoundedCornerShape(currentCornerRadius))
        .background(Color.White.copy(alpha = currentAlpha))
        .pointerInput(Unit) {
            detectTapGestures(
                onPress = {
                    onClick()
                    isPressed = true

                    // Wait until the press is released or cancelled.
                    tryAwaitRelease()

                    isPressed = false
                }
            )
        }

    Box(
        modifier = baseModifier,
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.Backspace,
            contentDescription = "Backspace",
            modifier = Modifier.size(iconSize),
            tint = iconColor
        )
    }
}
