package com.gallenex.app.ui

import android.content.Context
import com.gallenex.app.ui.ComposeScreen.Companion.TOKEN
import com.gallenex.app.ui.ComposeScreen.Companion.VIEW
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Pairing on the token screen: digits typed on the keypad, checked with Connect against the views
 * in the Firestore stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = ComposeScreen.PHONE)
class TokenPairingTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun seed() = ComposeScreen.seedView()

    /**
     * Taps one key per character, so each character must match a keypad button label.
     */
    private fun ComposeScreen.type(digits: String) = digits.forEach { tap(it.toString()) }

    @Test
    fun rightToken_savesTheViewAndShowsHome() {
        val screen = ComposeScreen.launch()
        screen.type(TOKEN)
        screen.click("Connect")

        // Both conditions are required, so a screen still showing the pairing prompt next to Home
        // does not pass.
        screen.waitUntil("Home") { has("Select camera") && !has("Connect to a view") }
        val prefs = app.getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE)
        assertEquals(TOKEN, prefs.getString("view_token", null))
        assertEquals(VIEW, prefs.getString("view_id", null))
    }

    @Test
    fun shortToken_isRejectedBeforeAnyLookup() {
        val screen = ComposeScreen.launch()
        // Three digits, so Connect must fail on length before any Firestore lookup.
        screen.type("482")
        screen.click("Connect")

        screen.waitUntil("the length error") { has("Token must be 6 digits") }
        assertFalse(screen.has("Select camera"))
    }

    @Test
    fun unknownToken_showsTokenNotFound() {
        val screen = ComposeScreen.launch()
        screen.type("111111")
        screen.click("Connect")

        screen.waitUntil("the lookup error") { has("Token not found") }
        // A failed lookup must save nothing to the same prefs the success case reads.
        assertFalse(app.getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE).contains("view_token"))
    }
}
