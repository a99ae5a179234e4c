/*
 * Covers the saved-accounts part of the app settings: adding a further login while the current
 * account stays stored, and switching between saved accounts when one of them has no stored token.
 * saveAccount writes registry entries and tokens directly through ProfileManager and TokenManager.
 * openMultiAccount then reloads them into the view model and walks through the menu, the app
 * settings and the multi-account entry. Each test checks the outcome both on screen and in the
 * stored profile and token state.
 */
package com.pellavio.app.account

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavio.app.R
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** "Mehrere Konten": switching to a saved account without a password, and a stale one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiAccountTest {
    @get:Rule
    val app = SignedInApp()

    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun saveAccount(number: String, name: String, token: String?) {
        // The sanitized number is both the registry key and the token slot name, and a switch
        // later activates that slot.
        val key = ProfileManager.sanitize(number)
        ProfileManager.saveAccountToRegistry(app.context, ProfileManager.SavedAccount(key, number, "id-$name", name, null, 1L))
        if (token != null) {
            TokenManager(app.context).saveToken(token, "id-$name", slot = key)
            // Stores tok-1 for the signed-in user after the slot is written, so this line is the
            // last to set the current session's token.
            TokenManager(app.context).saveToken("tok-1", SignedInApp.USER_ID)
        }
    }

    private fun openMultiAccount() {
        // Runs on the UI thread so the registry entries just written reach the view model's list
        // before the screen opens.
        app.compose.runOnUiThread { app.viewModel.loadSavedAccounts() }
        app.waitUntil("the contact list") { app.compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        if (shows("Später")) app.compose.onNodeWithText("Später").performClick()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.app_settings_title)).performClick()
        // The multi-account entry may lie outside the visible part of the settings list, so it is
        // scrolled to before the click.
        app.compose.onNodeWithText(app.context.getString(R.string.app_settings_multi_account_title)).performScrollTo().performClick()
    }

    @Test
    fun anotherAccountIsSignedInWhileTheCurrentOneStaysSaved() {
        app.awaitSignedIn()
        saveAccount(SignedInApp.NUMBER, "Anna", token = "tok-1")
        openMultiAccount()
        app.compose.onNodeWithText("Weiteres Konto anmelden").performScrollTo().performClick()
        // Both conditions are needed: the login button alone could appear before currentUser is
        // cleared.
        app.waitUntil("the login screen") { shows(app.context.getString(R.string.login_login_button)) && app.viewModel.currentUser.value == null }
        // Anna is offered on the login screen, her session kept for the switch back.
        app.waitUntil("the saved account") { shows("Anna") }
        // A true result shows that Anna's slot still holds a token after her account was left.
        assertTrue(TokenManager(app.context).activateProfileToken(ProfileManager.sanitize(SignedInApp.NUMBER)))
    }

    @Test
    fun savedAccountIsSwitchedToAndAStaleOneIsDropped() {
        app.awaitSignedIn()
        saveAccount("+491709876543", "Berta", token = "tok-b")
        // Carl gets a registry entry but no token in his slot, which makes him the stale account.
        saveAccount("+491700000001", "Carl", token = null)
        openMultiAccount()
        app.waitUntil("the saved accounts") { shows("Berta") && shows("Carl") }

        // Carl's session is gone on this device: he has to log in again and leaves the list.
        app.compose.onNodeWithText("Carl").performClick()
        app.waitUntil("the stale account dropped") { !shows("Carl") }
        // The message is read from the view model, so the exact wording is checked and not just a
        // visible substring.
        assertEquals("Sitzung abgelaufen, bitte erneut mit Passwort anmelden.", app.viewModel.statusMessage.value)

        app.compose.onNodeWithText("Berta").performClick()
        app.waitUntil("the switch") { ProfileManager.getActiveProfile(app.context) == ProfileManager.sanitize("+491709876543") }
        // getToken now returns Berta's slot token, which proves the switch activated her slot.
        assertEquals("tok-b", TokenManager(app.context).getToken())
        assertTrue(ProfileManager.getSavedAccounts(app.context).none { it.displayName == "Carl" })
    }
}
