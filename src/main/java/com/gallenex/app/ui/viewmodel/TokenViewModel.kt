/*
 * Collects a token one digit per slot, checks locally that it is six digits, then asks
 * TokenRepository to resolve it and stores the token with the returned view, user and project ids.
 * All screen state lives in one MutableStateFlow of TokenUiState that is replaced with a modified
 * copy on each change and exposed read-only as uiState. updateDigit clears any shown error.
 * validateToken sets loading, then ends with either validated or an error message. clearAll and
 * resetState both restore the defaults.
 */
package com.gallenex.app.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallenex.app.data.repository.TokenRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TokenViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenRepository: TokenRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(TokenUiState())
    val uiState: StateFlow<TokenUiState> = _uiState.asStateFlow()

    /**
     * Update a single digit in the 6-digit token input.
     */
    fun updateDigit(index: Int, value: String) {
        // Out-of-range indexes, such as 6 or -1, are ignored without changing state.
        if (index !in 0 until 6) return
        val newDigits = _uiState.value.tokenDigits.toMutableList()
        // The value is stored as given, with no length check; a two-character entry makes the
        // joined token seven characters long, so validateToken rejects it.
        newDigits[index] = value
        _uiState.value = _uiState.value.copy(
            tokenDigits = newDigits,
            error = null
        )
    }

    /**
     * Validate the token with the repository.
     * If valid, save locally and set isValidated = true.
     */
    fun validateToken() {
        val token = _uiState.value.tokenDigits.joinToString("")
        // Example: slots "1","2","","4","5","6" join to "12456", which has length 5, so the error
        // is set and no repository call is made.
        if (token.length != 6 || !token.all { it.isDigit() }) {
            _uiState.value = _uiState.value.copy(error = "Token must be 6 digits")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                val viewData = tokenRepository.findViewByToken(token)
                if (viewData != null) {
                    // Saving happens before isValidated is set, so an exception while saving lands
                    // in the catch and leaves isValidated false.
                    tokenRepository.saveTokenLocally(
                        token = token,
                        viewId = viewData.viewId,
                        userId = viewData.userId,
                        projectId = viewData.projectId
                    )
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isValidated = true,
                        error = null
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isValidated = false,
                        error = "Token not found"
                    )
                }
            } catch (e: Exception) {
                // The exception's message is shown, or "Network error" when it has none.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isValidated = false,
                    error = e.message ?: "Network error"
                )
            }
        }
    }

    /**
     * Clear all token data.
     */
    fun clearAll() {
        _uiState.value = TokenUiState()
    }

    /**
     * Reset state for a fresh token entry.
     */
    fun resetState() {
        _uiState.value = TokenUiState()
    }
}
