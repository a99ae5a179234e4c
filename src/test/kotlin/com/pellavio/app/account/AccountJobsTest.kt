/*
 * Drives the account page of a signed-in app through Compose semantics while the mock server
 * answers the API paths that each test registers with app.answer. Each test then checks what the
 * screen shows and which requests app.sent recorded. openAccount is the shared way in: it waits
 * for sign-in and the contact list's menu, dismisses the optional hint, and opens settings.
 * Session state is checked both in the stored token (TokenManager) and in the view model's
 * currentUser.
 */
package com.pellavio.app.account

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.R
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.atomic.AtomicBoolean

/** The account page (menu "Einstellungen"): profile name, password, invite link and logout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsTest {
    /**
     * The refusal checks rely on this rule's restored session token being "tok-1".
     */
    @get:Rule
    val app = SignedInApp()

    private fun openAccount() {
        app.awaitSignedIn()
        // The menu button stands for the contact list having loaded.
        app.waitUntil("the contact list") { app.compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        // Without Play Services the start shows the background-connection hint once.
        if (app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty()) app.compose.onNodeWithText("Später").performClick()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.settings_title)).performClick()
        // The name-change button is the sign that the account page has finished loading.
        app.waitUntil("the account page") { app.compose.onAllNodesWithContentDescription("Name ändern").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Requiring a set-text action matches only the text field with that label, not a heading or
     * button with the same text.
     */
    private fun field(label: String) = app.compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun newNameIsSavedOnTheServerAndShown() {
        // One handler serves both methods: GET returns the profile the app loads, and PATCH
        // returns the saved name.
        app.answer("/api/users/me") { req ->
            okhttp3.mockwebserver.MockResponse().setBody(
                if (req.method == "PATCH") """{"id":"u1","name":"Anna B."}""" else """{"user_id":"u1","name":"Anna","is_phone_verified":true}""",
            )
        }
        openAccount()
        app.compose.onNodeWithContentDescription("Name ändern").performClick()
        field("Neuer Name").performTextClearance()
        // The name is entered with surrounding spaces, and the PATCH body must hold it trimmed.
        field("Neuer Name").performTextInput("  Anna B. ")
        // Requiring a click action picks the button among the nodes that show this text.
        app.compose.onNode(hasClickAction() and hasText("Ändern")).performClick()
        // The save runs asynchronously, so the test waits on the view model before it reads the
        // request.
        app.waitUntil("the saved name") { app.viewModel.currentUser.value?.name == "Anna B." }
        // single() also fails unless exactly one PATCH was sent.
        assertTrue(app.sent("PATCH /api/users/me").single().body.readUtf8().contains("\"name\":\"Anna B.\""))
        assertTrue(app.compose.onAllNodesWithText("Anna B.").fetchSemanticsNodes().isNotEmpty())
    }

    private fun fillPasswordDialog() {
        // Scrolls first because the entry can sit below the visible part of the page.
        app.compose.onNodeWithText("Passwort ändern").performScrollTo().performClick()
        field("Bisheriges Passwort").performTextInput("alt-passwort")
        field("Neues Passwort").performTextInput("kurz")
        // Too short: the rule of the registration applies, so the button stays off.
        app.compose.onNodeWithText("Mindestens 12 Zeichen, davon ein Sonderzeichen").assertIsDisplayed()
        field("Neues Passwort").performTextClearance()
        // "ganz-neu-2026!" has 14 characters, including '-' and '!', so it meets the 12-character
        // rule with a special character.
        field("Neues Passwort").performTextInput("ganz-neu-2026!")
        // The repeat field must match before the submit button acts.
        field("Neues Passwort wiederholen").performTextInput("ganz-neu-2026!")
        app.compose.onNode(hasClickAction() and hasText("Ändern")).performClick()
    }

    @Test
    fun refusedPasswordChangeShowsTheServersAnswer() {
        // A 400 with a detail message stands for a wrong current password.
        app.answer("/api/auth/password/change", """{"detail":"Falsches Passwort"}""", code = 400)
        openAccount()
        fillPasswordDialog()
        // Matched as a substring because the screen may show the detail inside a longer message.
        app.waitUntil("the refusal") { app.compose.onAllNodesWithText("Falsches Passwort", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // After a refusal the stored token is still the original session's.
        assertEquals("tok-1", TokenManager(app.context).getToken())
    }

    @Test
    fun acceptedPasswordChangeKeepsTheNewSession() {
        app.answer("/api/auth/password/change", """{"access_token":"tok-2","user_id":"u1"}""")
        openAccount()
        fillPasswordDialog()
        app.waitUntil("the confirmation") { app.compose.onAllNodesWithText("Passwort erfolgreich geändert.").fetchSemanticsNodes().isNotEmpty() }
        // single() also proves that exactly one change request went out.
        val body = org.json.JSONObject(app.sent("POST /api/auth/password/change").single().body.readUtf8())
        assertEquals("ganz-neu-2026!", body.getString("new_password"))
        // The server's new token replaces the old one, in the store and in the signed-in user.
        assertEquals("tok-2", TokenManager(app.context).getToken())
        assertEquals("tok-2", app.viewModel.currentUser.value?.authToken)
    }

    @Test
    fun inviteLinkComesFromTheServer() {
        // The screen must show exactly the URL that the server returns.
        app.answer("/api/invites", """{"url":"https://app.example/i/abc123"}""")
        openAccount()
        app.compose.onNodeWithText("Einladungslink erstellen").performScrollTo().performClick()
        app.waitUntil("the link") { app.compose.onAllNodesWithText("https://app.example/i/abc123", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Exactly one invite request per click.
        assertEquals(1, app.sent("POST /api/invites").size)
    }

    @Test
    fun refusedInviteIsExplainedAndARedeemedOneReloadsTheContacts() {
        // An AtomicBoolean, so the value set by the redeem handler is seen by the contacts handler
        // even if they run on different threads.
        val redeemed = AtomicBoolean(false)
        // A 404 with a detail for the unknown code; the screen must show that detail.
        app.answer("/api/invites/nope/redeem", """{"detail":"Einladung unbekannt"}""", code = 404)
        app.answer("/api/invites/abc/redeem") { redeemed.set(true); MockResponse().setBody("""{"creator_fake_number":"+491709999"}""") }
        // The server made both contacts on redeeming; the list has the sender only from then on.
        app.answer("/api/contacts") { req ->
            MockResponse().setBody(if (req.method == "POST") """{"status":"sent"}""" else if (redeemed.get()) """[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd"}]""" else "[]")
        }
        openAccount()
        app.compose.onNodeWithText(app.context.getString(R.string.contacts_menu_invite)).performScrollTo().performClick()
        // The code "nope" goes to /api/invites/nope/redeem, which answers with the 404.
        field("Link oder Code").performScrollTo().performTextInput("nope")
        app.compose.onNode(hasClickAction() and hasText("Einlösen")).performScrollTo().performClick()
        app.waitUntil("the refusal") { app.compose.onAllNodesWithText("Einladung unbekannt").fetchSemanticsNodes().isNotEmpty() }

        field("Link oder Code").performTextClearance()
        // Only /api/invites/abc/redeem is answered successfully, so the app has to take "abc" out
        // of the pasted link.
        field("Link oder Code").performTextInput("https://app.example/invite/abc")
        app.compose.onNode(hasClickAction() and hasText("Einlösen")).performScrollTo().performClick()
        // The screen redeems in its own scope, which goes on with the frames.
        app.waitUntil("the sender in the contacts") { app.compose.mainClock.advanceTimeByFrame(); runBlocking { app.viewModel.contacts.first() }.any { it.userId == "u2" } }
    }

    @Test
    fun logoutForgetsTheSessionAndOpensTheLogin() {
        openAccount()
        // This first click only opens the confirmation dialog.
        app.compose.onNodeWithText(app.context.getString(R.string.account_logout_confirm)).performScrollTo().performClick()
        // The dialog's confirm button has the same text as the page entry, so it is restricted to
        // nodes inside a dialog.
        app.compose.onNode(hasClickAction() and hasText(app.context.getString(R.string.account_logout_confirm)) and hasAnyAncestor(isDialog())).performClick()
        // Logout must clear both the stored token and the in-memory user.
        app.waitUntil("the cleared session") { TokenManager(app.context).getToken() == null && app.viewModel.currentUser.value == null }
        staysOnLogin()
    }

    /** The login screen opens and stays: nothing sends the user on to the contact list. */
    private fun staysOnLogin() {
        app.waitUntil("the login screen") {
            app.compose.onAllNodesWithText(app.context.getString(R.string.login_login_button)).fetchSemanticsNodes().isNotEmpty()
        }
        // Idling lets any late navigation back to the contact list happen before the checks below.
        app.compose.waitForIdle()
        assertNull(app.viewModel.currentUser.value)
        // No menu button means the contact list is not on screen.
        assertTrue(app.compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isEmpty())
        app.compose.onNodeWithText(app.context.getString(R.string.login_login_button)).assertExists()
    }

    @Test
    fun expiredSessionLogsOutAndStaysOnTheLogin() {
        openAccount()
        // Raises the expiry directly, without any server response, to test only the reaction to
        // it.
        app.viewModel.tokenManager.notifySessionExpired()
        app.waitUntil("the cleared session") { app.viewModel.currentUser.value == null }
        staysOnLogin()
    }

    @Test
    fun verifiedBadgeIsBoughtWithStyxAndAShortBalanceIsExplained() {
        // A 402 with an empty body; the shortfall message with its 5000 Styx comes from the app,
        // not the server.
        app.answer("/api/users/me/verification/buy", "{}", code = 402)
        openAccount()
        val buy = app.compose.onNodeWithText(app.context.getString(R.string.account_verification_buy))
        buy.performScrollTo().performClick()
        app.waitUntil("the refusal") { app.compose.onAllNodesWithText("Nicht genug Styx. Du benötigst 5000 Styx.").fetchSemanticsNodes().isNotEmpty() }
        // A refused purchase must leave the user unverified.
        assertEquals(false, app.viewModel.currentUser.value!!.isVerified)

        // The test relies on this newer answer replacing the 402 for the same path, so the second
        // click succeeds.
        app.answer("/api/users/me/verification/buy", "{}")
        // The node was already scrolled into view by the first attempt.
        buy.performClick()
        app.waitUntil("the badge") { app.viewModel.currentUser.value!!.isVerified }
        app.compose.onNodeWithContentDescription("Verifiziert").assertIsDisplayed()
    }
}
