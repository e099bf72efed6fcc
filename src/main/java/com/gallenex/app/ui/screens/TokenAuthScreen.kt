package com.gallenex.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.gallenex.app.R
import com.gallenex.app.ui.components.AppDigitDisplay
import com.gallenex.app.ui.components.AppPrimaryButton
import com.gallenex.app.ui.components.NumericKeypad
import com.gallenex.app.ui.theme.AppColors
import com.gallenex.app.ui.theme.AppDimensions
import com.gallenex.app.ui.theme.AppTypography
import com.gallenex.app.ui.viewmodel.TokenViewModel

/**
 * Pairing screen: the 6-digit view token is typed on the keypad into six digit cells and checked
 * with Connect. onTokenValidated is called once the view model has saved a valid token.
 */
@Composable
fun TokenAuthScreen(
    onTokenValidated: () -> Unit,
    viewModel: TokenViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()

    // Keyed on isValidated, so the callback runs when the flag becomes true and not again on later
    // recompositions while it stays true.
    LaunchedEffect(state.isValidated) {
        if (state.isValidated) onTokenValidated()
    }

    // -1 once all cells are filled, so no cell is then marked active.
    val firstEmpty = state.tokenDigits.indexOfFirst { it.isEmpty() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .statusBarsPadding()
            .padding(horizontal = AppDimensions.responsiveHorizontalPadding(), vertical = AppDimensions.paddingXl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppDimensions.gapLg, Alignment.CenterVertically)
    ) {
        Image(
            painter = painterResource(R.drawable.ic_logo_rounded),
            contentDescription = "Gallenex Logo",
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(AppDimensions.radiusLarge))
        )
        Text("Connect to a view", style = AppTypography.h1)
        Text(
            "Enter the 6-digit token shown for this view in the dashboard",
            style = AppTypography.bodyMuted.copy(textAlign = TextAlign.Center)
        )

        // One cell per entry of tokenDigits, so the cell count follows the view model's list.
        Row(horizontalArrangement = Arrangement.spacedBy(AppDimensions.responsiveDigitGap())) {
            state.tokenDigits.forEachIndexed { index, digit ->
                AppDigitDisplay(
                    value = digit,
                    isActive = index == firstEmpty,
                    isError = state.error != null
                )
            }
        }

        // The error line keeps its height when empty, so the keypad does not jump.
        Box(modifier = Modifier.height(20.dp), contentAlignment = Alignment.Center) {
            state.error?.let {
                Text(it, style = AppTypography.tiny.copy(color = AppColors.error))
            }
        }

        // The keypad fills the first empty cell and backspace clears the last filled one, so the
        // cells always fill from the left. The keys keep the callbacks of their first composition,
        // so the current cells are read from the view model at each press.
        NumericKeypad(
            onDigitClick = { digit ->
                val current = viewModel.uiState.value
                val index = current.tokenDigits.indexOfFirst { it.isEmpty() }
                if (index >= 0 && !current.isLoading) viewModel.updateDigit(index, digit)
            },
            onBackspaceClick = {
                val current = viewModel.uiState.value
                val index = current.tokenDigits.indexOfLast { it.isNotEmpty() }
                if (index >= 0 && !current.isLoading) viewModel.updateDigit(index, "")
            }
        )

        // Connect is replaced by the spinner while loading, so a second validation cannot be
        // started from here.
        if (state.isLoading) {
            CircularProgressIndicator(color = AppColors.primary)
        } else {
            AppPrimaryButton(text = "Connect", onClick = { viewModel.validateToken() })
        }
    }
}
