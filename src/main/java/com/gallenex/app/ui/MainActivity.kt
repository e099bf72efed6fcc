/*
 * Shows the app's Compose UI, choosing between a token sign-in screen and a navigation graph of
 * the main screens. MainActivity receives an injected TokenRepository and hands it to
 * TimelapseApp, which asks it whether a token exists. An integer counter, authVersion, drives that
 * check: it is re-run only when the counter changes. Successful token validation and disconnect
 * from the home page each bump the counter. That recomputes the auth state and, when
 * authenticated, rebuilds the navigation controller from scratch.
 */
package com.gallenex.app.ui

import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.gallenex.app.camera.DslrCaptureManager
import com.gallenex.app.data.repository.TokenRepository
import com.gallenex.app.service.CaptureService
import com.gallenex.app.ui.navigation.Screen
import com.gallenex.app.ui.screens.DslrWarningsScreen
import com.gallenex.app.ui.screens.HomePage
import com.gallenex.app.ui.screens.LogScreen
import com.gallenex.app.ui.screens.PermissionsScreen
import com.gallenex.app.ui.screens.StatusScreen
import com.gallenex.app.ui.screens.TokenAuthScreen
import com.gallenex.app.ui.screens.ViewfinderScreen
import com.gallenex.app.ui.theme.TimelapseTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Launcher activity. Its Hilt base injects both fields once the context is available, before
 * onCreate runs, and serves the Hilt view-model factory that hiltViewModel() uses in the screens.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var tokenRepository: TokenRepository

    @Inject
    lateinit var dslrCaptureManager: DslrCaptureManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The repository is passed down explicitly, so the composables below read it rather than
        // obtaining their own instance.
        setContent {
            TimelapseTheme {
                TimelapseApp(tokenRepository)
            }
        }
    }
}

/**
 * Root composable that decides between the token authentication screen
 * and the main navigation shell based on whether a token exists.
 */
@Composable
fun TimelapseApp(
    tokenRepository: TokenRepository
) {
    val context = LocalContext.current
    // For example, starting at 0 with no token shows TokenAuthScreen; validation makes it 1 and
    // the check finds a token, then disconnect makes it 2 and the check finds none again.
    var authVersion by remember { mutableIntStateOf(0) }

    // Keyed on authVersion, so hasToken() runs on the first composition and after each bump, not
    // on every recomposition; a token change without a bump stays unseen.
    val isAuthenticated = remember(authVersion) {
        val hasToken = tokenRepository.hasToken()
        Log.d("TimelapseApp", "Checking auth (version=$authVersion): hasToken=$hasToken")
        hasToken
    }

    // Logs on every recomposition of this function, unlike the check above.
    Log.d("TimelapseApp", "Rendering: isAuthenticated=$isAuthenticated, authVersion=$authVersion")

    if (isAuthenticated) {
        // Use key() to force complete recreation of NavController when authVersion changes
        // This ensures fresh navigation graph after token clear
        key(authVersion) {
            // Because it is created inside key(authVersion), each new version gets an empty back
            // stack starting at Home instead of restoring the old one.
            val navController = rememberNavController()
            Log.d("TimelapseApp", "Creating NavHost with authVersion=$authVersion")

            NavHost(
                navController = navController,
                startDestination = Screen.Home.route
            ) {
                // Home is the only route that navigates forward, pushing whatever destination it
                // reports.
                composable(Screen.Home.route) {
                    HomePage(
                        onNavigate = { destination ->
                            navController.navigate(destination.route)
                        },
                        onDisconnect = {
                            // After disconnect completes and token is cleared,
                            // increment version to force re-check of auth state
                            Log.d("TimelapseApp", "Disconnect completed, hasToken=${tokenRepository.hasToken()}")
                            authVersion++
                        }
                    )
                }
                // Each sub-screen's back action pops one entry, returning to Home since all of
                // them are pushed from there.
                composable(Screen.Viewfinder.route) {
                    ViewfinderScreen(
                        onBack = { navController.popBackStack() }
                    )
                }
                composable(Screen.Status.route) {
                    StatusScreen(
                        onBack = { navController.popBackStack() }
                    )
                }
                composable(Screen.Log.route) {
                    LogScreen(
                        onBack = { navController.popBackStack() }
                    )
                }
                composable(Screen.Permissions.route) {
                    PermissionsScreen(
                        onBack = { navController.popBackStack() }
                    )
                }
                composable(Screen.DslrWarnings.route) {
                    DslrWarningsScreen(
                        onBack = { navController.popBackStack() }
                    )
                }
            }
        }
    } else {
        Log.d("TimelapseApp", "Showing TokenAuthScreen")
        // The service is started before authVersion is bumped, so it is already requested when the
        // recomposition switches to the navigation graph.
        TokenAuthScreen(
            onTokenValidated = {
                Log.d("TimelapseApp", "Token validated, incrementing authVersion")
                CaptureService.start(context)
                authVersion++
            }
        )
    }
}
