/*
 * Walks registration from the login screen: the enablement rules for the licence and child-account
 * options, an SMS code that the server first refuses and then accepts, and the login of the new
 * account that follows. The register reply inspects each body and answers 201 only for code
 * 123456, so the typed code decides the outcome. users/me accepts only the new account's token, so
 * a signed-in user appears only through the login after registering. requestCode and enterCode
 * form one attempt and run in that order. The test ends when the profile switch kills the process.
 */
package com.pellavio.app.account

import android.os.Process
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.R
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import java.util.concurrent.TimeUnit

/** "Registrieren" on the login screen: the form's gates, the SMS code, then the new account's login. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegistrationTest {
    @get:Rule
    val app = SignedInApp()

    init {
        // No valid session: the app opens the login screen; only the new account's token is accepted.
        app.answer("/api/users/me") { req ->
            if (req.getHeader("Authorization")?.endsWith("tok-new") == true) MockResponse().setBody("""{"user_id":"u9","name":"Berta","is_phone_verified":true}""")
            else MockResponse().setResponseCode(401)
        }
        app.answer("/api/auth/register/otp", """{"status":"sent"}""")
        // body.clone() reads a copy, so the recorded body stays readable for the assertions at the
        // end.
        app.answer("/api/auth/register") { req ->
            if (req.body.clone().readUtf8().contains("\"sms_code\":\"123456\"")) MockResponse().setResponseCode(201).setBody("{}")
            else MockResponse().setResponseCode(400).setBody("""{"detail":"Falscher oder abgelaufener SMS-Code"}""")
        }
        // The login after registering gets its token straight away, with no 202 approval step.
        app.answer("/api/auth/login/phone", """{"access_token":"tok-new","user_id":"u9","token_type":"bearer"}""")
    }

    private fun str(id: Int) = app.context.getString(id)
    /** Waits with the frames running, so work in the screens' own coroutine scopes goes on. */
    private fun waitFor(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    private fun shows(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each field or button is matched by its label together with the matching action, so a plain
     * text node with the same words does not match.
     */
    private fun field(label: String) = app.compose.onNode(hasSetTextAction() and hasText(label))
    private fun button(label: String) = app.compose.onNode(hasClickAction() and hasText(label))

    /**
     * count is the running total of OTP requests expected so far: 1 for the first attempt and 2
     * for the retry, because sent keeps every request of the test.
     */
    private fun requestCode(count: Int) {
        button(str(R.string.login_register_button)).performScrollTo().performClick()
        waitFor("the SMS code request") { app.sent("POST /api/auth/register/otp").size == count }
        waitFor("the code field") { shows(str(R.string.register_otp)) }
    }

    private fun enterCode(code: String) {
        // Cleared first, so the second attempt's code replaces the first instead of being appended
        // to it.
        field(str(R.string.register_otp)).performScrollTo().performTextClearance()
        field(str(R.string.register_otp)).performTextInput(code)
        button(str(R.string.login_confirm)).performScrollTo().performClick()
    }


    @Test
    fun childAccountIsRegisteredWithTheSmsCodeAndLoggedIn() {
        app.awaitRefusedSession()
        waitFor("the login screen") { shows(str(R.string.login_switch_to_register)) }
        app.compose.onNodeWithText(str(R.string.login_switch_to_register)).performScrollTo().performClick()
        // The ten typed digits are sent later as +491709876543.
        field(str(R.string.login_phone_label_register)).performScrollTo().performTextInput("1709876543")
        field(str(R.string.login_name_label)).performScrollTo().performTextInput("Berta")
        field(str(R.string.login_email_label)).performScrollTo().performTextInput("berta@mail.example")
        field(str(R.string.login_password_label)).performScrollTo().performTextInput("geheim-genug-2026!")

        // The licence, once ticked, needs a date and a 36-character key before the form goes off.
        app.compose.onNodeWithText(str(R.string.login_have_license)).performScrollTo().performClick()
        field(str(R.string.login_license_date_label)).performScrollTo().performTextInput("2026-01-31")
        field(str(R.string.login_license_key_label)).performScrollTo().performTextInput("zu-kurz")
        // A seven-character key keeps the button disabled even though a date is filled in.
        button(str(R.string.login_register_button)).performScrollTo().assertIsNotEnabled()
        field(str(R.string.login_license_key_label)).performTextClearance()
        // A key typed in the form its placeholder shows.
        val key = str(R.string.login_license_key_placeholder).replace('X', '7')
        field(str(R.string.login_license_key_label)).performTextInput(key)
        // The replace changes every X to 7 and keeps the placeholder's length, and with that key
        // the button becomes enabled.
        button(str(R.string.login_register_button)).assertIsEnabled()

        // A child account needs the parent's invite token.
        app.compose.onNode(isToggleable() and hasAnySibling(hasText("Kind-Konto"))).performScrollTo().performClick()
        // Ticking the child option disables the button again until a birth date and an invite
        // token are filled in.
        button(str(R.string.login_register_button)).assertIsNotEnabled()
        field(str(R.string.age_verify_birthdate_label)).performScrollTo().performTextInput("2014-05-01")
        field(str(R.string.family_invite_token_label)).performScrollTo().performTextInput("fam-1")

        // A wrong code is refused by the server and shown; a new code then registers the account.
        requestCode(1)
        // The OTP request carries the number with the +49 prefix, and single() proves there is
        // only one so far.
        assertEquals("+491709876543", JSONObject(app.sent("POST /api/auth/register/otp").single().body.readUtf8()).getString("phone_number"))
        enterCode("111111")
        // The server's detail text is shown after the app's own failure prefix.
        waitFor("the refusal") { shows("Registrierung fehlgeschlagen: Falscher oder abgelaufener SMS-Code") }
        // A fresh code is requested before the retry, which is why the count is 2.
        requestCode(2)
        enterCode("123456")
        waitFor("the new account's session") { TokenManager(app.context).getToken() == "tok-new" }

        // last() is the accepted request. The refused first one carried the same form fields but
        // the wrong code.
        val body = JSONObject(app.sent("POST /api/auth/register").last().body.readUtf8())
        assertEquals("+491709876543", body.getString("phone_number"))
        assertEquals("Berta", body.getString("name"))
        assertEquals("berta@mail.example", body.getString("email"))
        assertEquals(true, body.getBoolean("is_child"))
        assertEquals("2014-05-01", body.getString("birth_date"))
        assertEquals("fam-1", body.getString("invitation_token"))
        // Pairing the two values compares the licence date and key in one assertion.
        assertEquals("2026-01-31" to key, body.getString("license_date") to body.getString("license_key"))
        waitFor("the signed-in user") { app.viewModel.currentUser.value?.userId == "u9" }
        // The first try's refusal is gone once the retry succeeded.
        assertFalse(app.viewModel.statusMessage.value.orEmpty().contains("fehlgeschlagen"))
        // The new account's key backup goes to the server before the switch to its profile restarts the app.
        waitFor("the restart into the new profile") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); ShadowProcess.wasKilled(Process.myPid()) }
        // Exactly one backup upload happened before the restart.
        assertEquals(1, app.sent("PUT /api/keys/backup").size)
    }
}
