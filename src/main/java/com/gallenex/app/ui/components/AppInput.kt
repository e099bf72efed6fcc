/*
 * Two stateless Compose widgets draw the app's text entry: AppInput wraps a BasicTextField in a
 * rounded, bordered container with an optional label above and an error line below, and
 * AppDigitDisplay draws one square box that shows an entered character. Neither widget stores
 * text. The caller passes the current value in, and AppInput reports edits through onValueChange,
 * so the field changes only when the caller feeds the new string back. Both widgets choose a
 * border color from their flags by priority and animate toward it over 200 ms, so a change of
 * state fades instead of snapping.
 */
package com.gallenex.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography

/**
 * App text input.
 *
 * - Bordered container
 * - Focus ring: border turns primary
 * - Placeholder: muted text color
 * - Optional label above
 */
@Composable
fun AppInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    label: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    isError: Boolean = false,
    errorMessage: String? = null,
) {
    // The same source is passed to BasicTextField below, which is what lets isFocused follow real
    // keyboard focus. remember keeps it across recompositions so that focus tracking is not reset.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(AppDimensions.radiusDefault)

    // Error takes priority over focus, so a focused field with isError set keeps the error color.
    // The border turns primary only when there is no error.
    val borderColor by animateColorAsState(
        targetValue = when {
            isError -> AppColors.error
            isFocused -> AppColors.primary
            else -> AppColors.border
        },
        animationSpec = tween(200),
        label = "inputBorder",
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Label
        if (label != null) {
            Text(
                text = label,
                style = AppTypography.label,
                modifier = Modifier.padding(bottom = AppDimensions.gapXs),
            )
        }

        // Input field container
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(AppColors.bg)
                .border(AppDimensions.borderWidth, borderColor, shape)
                .padding(
                    horizontal = AppDimensions.paddingLg,
                    vertical = AppDimensions.paddingMd,
                ),
            enabled = enabled,
            singleLine = singleLine,
            textStyle = AppTypography.body,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(AppColors.primary),
            decorationBox = { innerTextField ->
                Box(
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The placeholder shares the Box with the inner field and is drawn only while
                    // value is empty. It stays visible while the field is focused and disappears
                    // once the first character reaches value.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = AppTypography.bodyMuted,
                        )
                    }
                    // This call is the editable text itself and must run in the decoration box.
                    // Leaving it out gives a field that shows nothing that is typed.
                    innerTextField()
                }
            },
        )

        // Error message
        if (isError && errorMessage != null) {
            // The message needs both isError and a non-null errorMessage. Setting isError alone
            // only recolors the border.
            Text(
                text = errorMessage,
                style = AppTypography.tiny.copy(color = AppColors.error),
                modifier = Modifier.padding(top = AppDimensions.gapXs),
            )
        }
    }
}

/**
 * Digit box for entering a code one character at a time.
 *
 * - Square, responsive size
 * - Active: primary border
 * - Filled: primary border + light primary bg
 */
@Composable
fun AppDigitDisplay(
    value: String,
    modifier: Modifier = Modifier,
    isActive: Boolean = false,
    isError: Boolean = false,
) {
    val shape = RoundedCornerShape(AppDimensions.radiusDefault)
    // The box takes a square size from the theme helper, not from its text.
    val digitSize = AppDimensions.responsiveDigitBoxSize()
    // Priority runs error, then active, then filled. A filled box keeps the primary border after
    // it stops being active. For example, with "1" and "2" entered in a four-box code, the first
    // two boxes stay primary and the empty boxes fall back to the plain border unless one of them
    // is active.
    val borderColor by animateColorAsState(
        targetValue = when {
            isError -> AppColors.error
            isActive -> AppColors.primary
            value.isNotEmpty() -> AppColors.primary
            else -> AppColors.border
        },
        animationSpec = tween(200),
        label = "digitBorder",
    )
    // The background depends only on whether value is non-empty, not on error or active. A filled
    // box in error therefore shows an error border on a light primary background.
    val bgColor by animateColorAsState(
        targetValue = if (value.isNotEmpty()) AppColors.primaryLight else AppColors.bg,
        animationSpec = tween(200),
        label = "digitBg",
    )

    Box(
        modifier = modifier
            .size(digitSize)
            .clip(shape)
            .background(bgColor)
            .border(AppDimensions.borderWidth, borderColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The whole value string is drawn centered as given, and nothing here limits it to one
        // character.
        Text(
            text = value,
            style = AppTypography.h1.copy(textAlign = TextAlign.Center),
            color = AppColors.text,
        )
    }
}
