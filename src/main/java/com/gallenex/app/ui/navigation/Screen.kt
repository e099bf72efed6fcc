/*
 * Defines six navigation destinations, each a singleton object that holds its route string.
 */
package com.gallenex.app.ui.navigation

sealed class Screen(val route: String) {
    object Viewfinder : Screen("viewfinder")
    object Home : Screen("home")
    object DslrWarnings : Screen("dslr_warnings")
    object Log : Screen("log")
    object Permissions : Screen("permissions")
    object Status : Screen("status")
}
