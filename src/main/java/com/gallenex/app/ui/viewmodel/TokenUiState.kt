package com.gallenex.app.ui.viewmodel

/**
 * UI state for the token entry screen.
 */
data class TokenUiState(
    val tokenDigits: List<String> = List(6) { "" },
    val isLoading: Boolean = false,
    val isValidated: Boolean = false,
    val error: String? = null,
)
