/*
 * Drives the approval of another device's login and of its password reset, starting each from a
 * server event or deep link fed straight into the view model. Each test first registers canned
 * replies with answer and waits until the app is signed in. It then pushes the event and polls the
 * composed UI with shows until the expected text appears. The requests recorded by sent are read
 * last, to check their bodies and counts.
 */
package com.pellavio.app.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.data.network.WebSocketMessage
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A login of another device waits for this one: the server's event opens the approval. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceApprovalTest {
    @get:Rule
    val app = SignedInApp()

    /**
     * Wraps the call in runBlocking so the handler has returned before any waiting starts. Both
     * user fields carry the same id, and the payload holds the request id and the device name that
     * the pages show.
     */
    private fun event(type: String, requestId: String) = runBlocking {
        app.viewModel.handleWebSocketMessage(WebSocketMessage(type, "u1", "u1", mapOf("request_id" to requestId, "device_name" to "Pixel 9")))
    }

    /**
     * Matches substrings across all nodes, so a text embedded in a longer sentence still counts.
     * No match yields false rather than an assertion failure, which lets this serve as a waitUntil
     * condition.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun loginOfAnotherDeviceIsApprovedWithThePassword() {
        // The first reply for the approve path is a 403, so the first confirmation is refused and
        // its code is shown.
        app.answer("/api/auth/device-auth/r5/approve", "{}", code = 403)
        app.awaitSignedIn()
        event("device_auth_request", "r5")
        app.waitUntil("the approval page") { shows("Pixel 9 möchte sich mit deinem Konto anmelden") }
        app.compose.onNode(hasSetTextAction() and hasText("Dein Passwort")).performTextInput("geheim123")
        app.compose.onNodeWithText("Mit Passwort bestätigen").performClick()
        // A refusal of the server stays on the page with its code.
        app.waitUntil("the refusal") { shows("Bestätigung fehlgeschlagen (403)") }

        // Registering the same path again gives the second click the success reply.
        app.answer("/api/auth/device-auth/r5/approve", """{"status":"approved"}""")
        app.compose.onNodeWithText("Mit Passwort bestätigen").performClick()
        app.waitUntil("the page closed") { !shows("Mit Passwort bestätigen") }
        // last() picks the second, successful POST. Its body must carry the typed password and a
        // false biometric flag.
        val body = app.sent("POST /api/auth/device-auth/r5/approve").last().body.readUtf8()
        assertTrue(body, body.contains("\"password\":\"geheim123\"") && body.contains("\"via_biometric\":false"))
    }

    @Test
    fun passwordResetOfAnotherDeviceIsReleased() {
        app.answer("/api/auth/password/reset-device/p3", """{"request_id":"p3","device_name":"Pixel 9","status":"pending"}""")
        app.answer("/api/auth/password/reset-device/p3/approve", "")
        app.awaitSignedIn()
        event("password_reset_request", "p3")
        app.waitUntil("the request") { shows("Pixel 9 möchte das Passwort") }
        app.compose.onNodeWithText("Freigeben").performClick()
        app.waitUntil("the release") { shows("Freigegeben. Das andere Gerät") }
        // Exactly one approve POST, so a doubled send would fail here.
        assertTrue(app.sent("POST /api/auth/password/reset-device/p3/approve").size == 1)
    }

    @Test
    fun unknownPasswordResetRequestIsNotOffered() {
        app.awaitSignedIn()
        // The deep link names a request id for which no reply is registered, so nothing can be
        // offered and the release button must stay absent.
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("p4", "password_reset_approval") }
        app.waitUntil("the refusal") { shows("Anfrage nicht gefunden") }
        assertTrue(!shows("Freigeben"))
    }
}
