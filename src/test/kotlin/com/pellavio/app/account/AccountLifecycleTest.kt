/*
 * Covers two flows of the signed-in app: changing the phone number with an SMS code, and deleting
 * the account from the contact list's menu. In each, a mock answer is swapped mid-test to move
 * from a refusal to a success. waitFor advances one frame per poll so coroutines launched in the
 * screens' scopes keep running. The checks use recorded requests, the stored token, currentUser
 * and the saved-account registry.
 */
package com.pellavio.app.account

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.R
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.testing.SignedInApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The phone number is changed with an SMS code; the account is deleted from the contact list's menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountLifecycleTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits with the frames running, so work in the screens' own coroutine scopes goes on. */
    private fun waitFor(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    /**
     * True if any node contains the text as a substring, so it also finds text inside longer
     * labels.
     */
    private fun shows(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Requiring a click action makes the match the button and not other text with the same label.
     */
    private fun button(label: String) = app.compose.onNode(hasClickAction() and hasText(label))

    private fun openMenu() {
        app.awaitContactList()
        app.compose.onNodeWithContentDescription("Menü").performClick()
    }

    @Test
    fun phoneNumberChangesWithTheSmsCodeAndUploadsTheKey() {
        // The code request and the key upload need only a success status, so their bodies are
        // empty.
        app.answer("/api/auth/phone/otp", "")
        // The first confirm is refused with a reason that the dialog must show.
        app.answer("/api/auth/phone/confirm", """{"detail":"Code abgelaufen"}""", code = 400)
        app.answer("/api/keys/ecdh", "")
        openMenu()
        // The restored session announces its keys once; the number change does it again.
        waitFor("the session's key upload") { app.sent("PUT /api/keys/ecdh").isNotEmpty() }
        app.compose.onNodeWithText(app.context.getString(R.string.settings_title)).performClick()
        waitFor("the account page") { shows("Lethe-Nummer") }
        app.compose.onNodeWithContentDescription("Telefonnummer ändern").performScrollTo().performClick()
        // Substring match because the field's label may hold more than "Neue Nummer".
        app.compose.onNode(hasSetTextAction() and hasText("Neue Nummer", substring = true)).performTextInput("+4917655555555")
        button("Code senden").performClick()
        waitFor("the code field") { shows(app.context.getString(R.string.login_verification_code_label)) }
        // single() also proves exactly one code request; the number is sent in the phone_e164
        // field.
        assertEquals("+4917655555555", JSONObject(app.sent("POST /api/auth/phone/otp").single().body.readUtf8()).getString("phone_e164"))

        // A refused code keeps the dialog open with the server's reason.
        app.compose.onNode(hasSetTextAction() and hasText(app.context.getString(R.string.login_verification_code_label))).performTextInput("4321")
        button("Bestätigen").performClick()
        waitFor("the refusal") { shows("Code abgelaufen") }

        app.answer("/api/auth/phone/confirm", """{"success":true}""")
        // The count taken here lets drop() below skip every upload made before the number change.
        val keyUploads = app.sent("PUT /api/keys/ecdh").size
        button("Bestätigen").performClick()
        waitFor("the dialog closed") { !shows("Neue Nummer") }
        // There are two confirm requests, refused then accepted, and last() checks the one that
        // succeeded.
        assertEquals("4321", JSONObject(app.sent("POST /api/auth/phone/confirm").last().body.readUtf8()).getString("code"))
        // The identity keys are announced again for the new number.
        val upload = JSONObject(app.sent("PUT /api/keys/ecdh").drop(keyUploads).last().body.readUtf8())
        assertTrue(upload.has("ecdh_public_key") && upload.has("signing_public_key"))
        // A successful confirm also marks the user as phone-verified.
        assertTrue(app.viewModel.currentUser.value!!.isPhoneVerified)
    }

    @Test
    fun deletedAccountLeavesNoSessionBehindAndARefusalKeepsIt() {
        // A registry entry is stored under ProfileManager.sanitize of the number, so the test can
        // check that deletion removes it.
        val profile = ProfileManager.sanitize(SignedInApp.NUMBER)
        ProfileManager.saveAccountToRegistry(app.context, ProfileManager.SavedAccount(profile, SignedInApp.NUMBER, SignedInApp.USER_ID, "Anna", null, 1L))
        // The handler reads this variable on every request, so changing it between attempts
        // changes the DELETE answer.
        var deleteAnswer = 500
        app.answer("/api/users/me") { req ->
            okhttp3.mockwebserver.MockResponse().apply {
                // DELETE gets only the status code, and any other method gets the profile.
                if (req.method == "DELETE") setResponseCode(deleteAnswer) else setBody("""{"user_id":"u1","name":"Anna","is_phone_verified":true}""")
            }
        }
        openMenu()
        val title = app.context.getString(R.string.contacts_delete_account_title)
        app.compose.onNodeWithText(title).performScrollTo().performClick()
        button("Endgültig löschen").performClick()
        // A refused delete is reported only by a toast that carries the status code.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Fehler: 500" }
        // After the refusal the session token is still in place.
        assertEquals("tok-1", TokenManager(app.context).getToken())

        deleteAnswer = 204
        // The menu is opened again because the failed attempt closed the dialog.
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(title).performScrollTo().performClick()
        button("Endgültig löschen").performClick()
        waitFor("the login screen") { shows(app.context.getString(R.string.login_login_button)) }
        assertEquals(null, TokenManager(app.context).getToken())
        assertEquals(null, app.viewModel.currentUser.value)
        assertTrue(ProfileManager.getSavedAccounts(app.context).none { it.profileKey == profile })
        // Both the refused and the accepted attempt reached the server.
        assertEquals(2, app.sent("DELETE /api/users/me").size)
    }
}
