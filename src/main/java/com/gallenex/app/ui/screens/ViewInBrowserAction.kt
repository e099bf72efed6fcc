package com.gallenex.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State
import com.gallenex.app.ui.viewmodel.HomeUiState

private class ViewInBrowserAction(
    private val context: Context,
    private val uiState: State<HomeUiState>
) : () -> Unit {
    override fun invoke() {
        val viewIdFromWebApp = uiState.value.viewId
        // An empty viewId opens the bare web app; otherwise the timer tab for that view.
        val url = if (viewIdFromWebApp.isNotEmpty()) {
            "https://dev.webapp.example?viewId=$viewIdFromWebApp&tab=timer"
        } else {
            "https://dev.webapp.example"
        }
        // Uses the Activity-less context as given; ACTION_VIEW lets the system pick a browser.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }
}
