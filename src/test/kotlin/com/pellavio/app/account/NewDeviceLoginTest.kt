/*
 * Tests a phone login that the server answers with 202 and a session token. The new device then
 * waits for approval from the account's other device, falls back to an SMS code, or takes its key
 * pair from a password-sealed backup. The shared approved flag switches the canned replies for the
 * login, poll and users/me paths from pending to the approved token, so each test drives the flow
 * by setting it at the right moment. logIn waits for the refused stored session, fills the form
 * and submits. waitFor advances the Compose clock by 100 ms before each check, so delayed polling
 * and retries run.
 */
package com.pellavio.app.account

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.R
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Login on a new device that the account's other device has to approve in the messenger. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewDeviceLoginTest {
    @get:Rule
    val app = SignedInApp()

    /**
     * The reply lambdas read this flag on every request, so setting it mid-test changes the next
     * answers without registering new ones. It is atomic because the mock server answers on its
     * own thread.
     */
    private val approved = AtomicBoolean(false)

    init {
        // The stored session has expired; only the approved device's token is accepted.
        app.answer("/api/users/me") { req ->
            if (req.getHeader("Authorization")?.endsWith("tok-new") == true) MockResponse().setBody("""{"user_id":"u9","name":"Berta","is_phone_verified":true}""")
            else MockResponse().setResponseCode(401)
        }
        // Before approval the login returns 202 with session s1 and method messenger, which starts
        // the wait for the other device. After approval the same request returns the token
        // directly.
        app.answer("/api/auth/login/phone") {
            if (approved.get()) MockResponse().setBody("""{"access_token":"tok-new","user_id":"u9","token_type":"bearer"}""")
            else MockResponse().setResponseCode(202).setBody("""{"session_token":"s1","auth_method":"messenger"}""")
        }
        // The SMS fallback always fails with a 502 and a detail text, which the first test expects
        // to see on screen.
        app.answer("/api/auth/login/sms-fallback", """{"detail":"SMS-Versand gestört"}""", code = 502)
        // Polled with the session token. It answers pending until approval, then carries the same
        // token and user as the direct login.
        app.answer("/api/auth/device-auth/poll") {
            MockResponse().setBody(if (approved.get()) """{"status":"approved","access_token":"tok-new","user_id":"u9"}""" else """{"status":"pending"}""")
        }
    }

    private fun str(id: Int) = app.context.getString(id)
    /**
     * Advancing the main clock by 100 ms before each check lets delayed work, such as the poll
     * loop, run under the test clock.
     */
    private fun waitFor(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeBy(100); check() }
    private fun shows(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun logIn() {
        // Comes first because users/me refuses every token except tok-new, and the login screen
        // appears only after that refusal.
        app.awaitRefusedSession()
        waitFor("the login screen") { shows(str(R.string.login_login_button)) }
        app.compose.onNode(hasSetTextAction() and hasText(str(R.string.login_phone_label_login))).performTextInput("1701234567")
        app.compose.onNode(hasSetTextAction() and hasText(str(R.string.login_password_label))).performTextInput("geheim-genug-2026!")
        app.compose.onNode(hasClickAction() and hasText(str(R.string.login_login_button))).performScrollTo().performClick()
    }

    @Test
    fun failedSmsFallbackIsRetriedAndTheOtherDevicesApprovalSignsIn() {
        logIn()

        // The SMS way fails; "Andere Optionen" asks for it again while the approval is polled.
        waitFor("the fallback's error") { shows("SMS-Versand gestört") }
        // Waits for a first poll, so the retry happens while the approval is already being polled.
        waitFor("the poll") { app.sent("GET /api/auth/device-auth/poll").isNotEmpty() }
        app.compose.onNode(hasClickAction() and hasText("Andere Optionen")).performClick()
        // Two fallback POSTs are expected: the one made after the 202 without any tap, and the one
        // from "Andere Optionen".
        waitFor("the second fallback") { app.sent("POST /api/auth/login/sms-fallback").size == 2 }

        approved.set(true)
        waitFor("the approved login") { app.viewModel.currentUser.value?.userId == "u9" }
        assertEquals("tok-new", TokenManager(app.context).getToken())
        // The first poll carries s1 from the 202 reply as its query parameter.
        assertEquals("/api/auth/device-auth/poll?session_token=s1", app.sent("GET /api/auth/device-auth/poll").first().path)
    }

    @Test
    fun approvalInTheAppAfterTheSmsAsksTheOtherDeviceWithANewLogin() {
        val logins = AtomicInteger()
        // Each pending login gets an odd session token: s1 first, then s3 (1 + 2 × 1). The SMS
        // fallback answers s2, so all three sessions can be told apart in the poll paths.
        app.answer("/api/auth/login/phone") {
            if (approved.get()) MockResponse().setBody("""{"access_token":"tok-new","user_id":"u9","token_type":"bearer"}""")
            else MockResponse().setResponseCode(202).setBody("""{"session_token":"s${1 + 2 * logins.getAndIncrement()}","auth_method":"messenger"}""")
        }
        app.answer("/api/auth/login/sms-fallback", """{"session_token":"s2","auth_method":"sms"}""")
        logIn()
        // The fallback reply's method sms opens the code dialog, which offers the way back to the
        // messenger.
        waitFor("the code dialog") { shows(str(R.string.login_new_device_use_messenger)) }
        app.compose.onNode(hasClickAction() and hasText(str(R.string.login_new_device_use_messenger))).performClick()

        // The new login's session is polled, and no second SMS replaces it.
        waitFor("the poll of the new session") { app.sent("GET /api/auth/device-auth/poll").any { it.path!!.endsWith("=s3") } }
        approved.set(true)
        waitFor("the approved login") { app.viewModel.currentUser.value?.userId == "u9" }
        // Only the single fallback from the first login is allowed; the second login must not
        // request another SMS.
        assertEquals(1, app.sent("POST /api/auth/login/sms-fallback").size)
    }

    @Test
    fun smsVerifiedDeviceTakesTheKeyPairFromTheAccountsBackupAndTellsTheContacts() {
        // The pair of the account's first device, in the backup that the verification hands over.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pub = Base64.getEncoder().encodeToString(pair.public.encoded)
        // Both keys go into the JSON as Base64 of their encoded forms, under the field names the
        // restore reads.
        val material = JSONObject().put("ecdh_private", Base64.getEncoder().encodeToString(pair.private.encoded)).put("ecdh_public", pub)
        // Sealed with the same password the login form types, so the app can open the backup with
        // the login password.
        val backup = CryptoManager.sealWithPassword("geheim-genug-2026!", material.toString().toByteArray())
        app.answer("/api/auth/login/sms-fallback", """{"session_token":"s2","auth_method":"sms"}""")
        // The verify reply hands over the token and the sealed backup together.
        app.answer("/api/auth/devices/verify", JSONObject().put("access_token", "tok-new").put("user_id", "u9").put("key_backup", backup).toString())
        app.answer("/api/keys/ecdh", "{}")
        app.answer("/api/auth/login/phone") {
            // The login returns a token only after a verify POST was recorded. The first login
            // therefore stays pending, and any login after the code succeeds.
            if (app.sent("POST /api/auth/devices/verify").isNotEmpty()) MockResponse().setBody("""{"access_token":"tok-new","user_id":"u9","token_type":"bearer"}""")
            else MockResponse().setResponseCode(202).setBody("""{"session_token":"s1","auth_method":"messenger"}""")
        }
        logIn()
        waitFor("the code dialog") { shows(str(R.string.login_new_device_use_messenger)) }
        app.compose.onNode(hasSetTextAction() and hasText("Verifizierungscode")).performTextInput("123456")
        app.compose.onNode(hasClickAction() and hasText(str(R.string.login_confirm))).performClick()

        // The login's own key setup ends (its public key upload, beside the new device's own) before the restore's
        // delays are run through in fast time; in real time they outlast it.
        app.waitUntil("the login's key setup") { app.sent("PUT /api/keys/public").size == 2 }
        // No other device answers the key sync; the backup's pair is registered, then rotated to the contacts.
        waitFor("the rotation") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); app.sent("PUT /api/keys/ecdh").size == 2 }
        // The first recorded PUT is the restore's registration and the second is the rotation, in
        // the order they were sent.
        val (restored, rotation) = app.sent("PUT /api/keys/ecdh").map { JSONObject(it.body.readUtf8()) }
        assertEquals(pub, restored.getString("ecdh_public_key"))
        assertEquals(pub, rotation.getString("ecdh_public_key"))
        // Both PUTs carry the backup's public key, so the restored pair is kept rather than
        // replaced. Only the rotation asks for the contacts to be notified.
        assertEquals(true, rotation.getBoolean("notify_contacts"))
    }
}
