/*
 * Walks the forgotten-password path from the login screen: an SMS code request for the typed
 * number, a refused code, the switch to an e-mail code, and a new password, checking each request
 * body along the way. Every reply is registered in init, so the test starts with all of them in
 * place. users/me answers 401, which sends the app to the login screen. Dialog fields are found by
 * label inside a dialog. click waits for a clickable node before tapping, because each dialog
 * opens only after a server reply.
 */
package com.pellavio.app.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** "Passwort vergessen?" on the login screen: the SMS code, then the e-mail code and a new password. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PasswordResetTest {
    @get:Rule
    val app = SignedInApp()

    init {
        // The stored session has expired, so the app opens the login screen.
        app.answer("/api/users/me", "{}", code = 401)
        app.answer("/api/auth/password/forgot", "")
        // Every code sent to verify-code is refused with a 400, which the dialog shows together
        // with its status code.
        app.answer("/api/auth/password/verify-code", """{"detail":"falsch"}""", code = 400)
        // The e-mail step answers with a masked address, and the dialog shows it once the e-mail
        // way is chosen.
        app.answer("/api/auth/password/reset-email", """{"status":"sent","masked_email":"a***@mail.example"}""")
        // The token from this reply must come back unchanged in the final reset request.
        app.answer("/api/auth/password/reset-email/verify", """{"reset_token":"rt-1"}""")
        app.answer("/api/auth/password/reset", "")
    }

    private fun str(id: Int) = app.context.getString(id)
    private fun shows(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * hasAnyAncestor(isDialog()) keeps the match inside the open dialog, away from fields with the
     * same label on the login form behind it.
     */
    private fun dialogField(label: String) = app.compose.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog()))
    private fun click(label: String) {
        // Waits first, because a dialog's button appears only after the previous request's reply.
        // onNode then fails if more than one clickable node carries the label.
        app.waitUntil(label) { app.compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasText(label) and hasClickAction()).performClick()
    }

    @Test
    fun wrongSmsCodeIsRefusedAndTheEmailCodeSetsANewPassword() {
        app.awaitRefusedSession()
        app.waitUntil("the login screen") { shows(str(R.string.login_forgot_password)) }
        app.compose.onNodeWithText(str(R.string.login_forgot_password)).performScrollTo().performClick()
        dialogField(str(R.string.login_password_reset_label)).performTextInput("1701234567")
        click(str(R.string.login_reset_send))
        app.waitUntil("the SMS request") { app.sent("POST /api/auth/password/forgot").isNotEmpty() }
        // The typed 1701234567 is sent as +491701234567, so the country prefix is added before the
        // request. single() also proves that only one SMS was requested.
        assertEquals("+491701234567", JSONObject(app.sent("POST /api/auth/password/forgot").single().body.readUtf8()).getString("phone_number"))

        // The code is checked for the reset's number; the server's refusal is shown.
        app.waitUntil("the code dialog") { shows(str(R.string.login_reset_code_title)) }
        dialogField(str(R.string.login_password_reset_code)).performTextInput("123456")
        click(str(R.string.login_resetpassword_text))
        app.waitUntil("the refusal") { shows("Ungültiger Code (400)") }
        // The refused check was sent once, for the same number as the SMS request.
        assertEquals("+491701234567", JSONObject(app.sent("POST /api/auth/password/verify-code").single().body.readUtf8()).getString("phone_number"))

        // Without a working SMS code the reset goes by e-mail.
        click("Andere Verifizierung wählen")
        click("E-Mail")
        app.waitUntil("the masked address") { shows("a***@mail.example") }
        // The e-mail code field's label is matched literally inside the dialog.
        dialogField("Code eingeben").performTextInput("654321")
        click(str(R.string.login_password_reset_code_confirm))
        app.waitUntil("the new-password dialog") { shows(str(R.string.login_new_password_title)) }
        dialogField(str(R.string.login_new_password_label)).performTextInput("ganz-neu-2026!")
        dialogField(str(R.string.login_confirm_password)).performTextInput("ganz-neu-2026!")
        click(str(R.string.login_confirm))
        app.waitUntil("the reset") { app.sent("POST /api/auth/password/reset").isNotEmpty() }
        val reset = JSONObject(app.sent("POST /api/auth/password/reset").single().body.readUtf8())
        // The reset carries the token from the e-mail verify reply, not the typed code.
        assertEquals("rt-1", reset.getString("reset_token"))
        assertEquals("ganz-neu-2026!", reset.getString("new_password"))
    }
}
