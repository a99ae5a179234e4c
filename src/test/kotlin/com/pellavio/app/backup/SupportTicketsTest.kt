/*
 * Drives the support form, opened from the contacts menu, against the test server. The user's
 * ticket list answers empty and every ticket upload answers 500. The test checks the uploaded body
 * and the error text the screen shows. The answers are registered in init, which runs before the
 * JUnit rule is applied, so they are already in place when the app signs in.
 */
package com.pellavio.app.backup

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Support from the contacts menu: a new ticket is uploaded with its fields; a server error shows its message. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportTicketsTest {
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/support/tickets/mine", "[]")
        // Every upload fails with status 500. The request is still recorded by the server, so the
        // test can read its body and then check the error path.
        app.answer("/api/support/tickets") { MockResponse().setResponseCode(500) }
    }

    @Test
    fun ticketIsUploadedAndAServerErrorShowsItsMessage() {
        app.awaitSignedIn()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("Support kontaktieren").performClick()
        app.compose.onNodeWithText("Betreff").performTextInput("Kein Ton")
        app.compose.onNodeWithText("Beschreibung").performTextInput("Beim Anruf")

        app.compose.onNodeWithText("Absenden").performScrollTo().performClick()
        // The upload runs off the test thread, so this polls the server's record of received
        // requests until a POST to the tickets path appears.
        app.waitUntil("the ticket upload") { app.sent("POST /api/support/tickets").isNotEmpty() }
        val body = app.sent("POST /api/support/tickets").single().body.readUtf8()
        // Only containment is checked: both typed texts and the string bug must occur somewhere in
        // the JSON text, whatever the field names.
        assertTrue("Kein Ton" in body && "Beim Anruf" in body && "bug" in body)
        // The shown message must carry the status code taken from the failed response.
        app.awaitShown("Server-Fehler (500)")
    }
}
