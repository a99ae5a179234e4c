package com.pellavio.app.contacts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** "Kontakt hinzufügen" → Bots: the featured bots come from the server, a search replaces them, and a found bot is added as contact. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BotsTest {
    @get:Rule
    val app = SignedInApp()

    private fun shows(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun foundBotIsAddedAsContact() {
        app.answer("/api/bots/search") { req ->
            val q = req.requestUrl?.queryParameter("q").orEmpty()
            MockResponse().setBody(
                if (q.isEmpty()) """[{"id":"b1","name":"Nachrichten-Bot","fake_number":"+49100100"}]"""
                else """[{"id":"b2","name":"Wetter-Bot","fake_number":"+49100200","description":"Wetter für deinen Ort"}]""",
            )
        }
        app.answer("/api/contacts") { req -> MockResponse().setBody(if (req.method == "POST") """{"status":"pending"}""" else "[]") }
        app.openAddEntry("Kontakt hinzufügen")
        app.compose.onNodeWithText("Bots").performClick()
        app.waitUntil("the featured bot") { shows("Nachrichten-Bot") }
        // A search replaces the featured bots with its results; one of them is added.
        app.compose.onNodeWithText("Bot suchen").performTextInput("Wetter")
        app.compose.mainClock.advanceTimeBy(500) // past the search's wait for further keystrokes
        app.waitUntil("the found bot") { shows("Wetter-Bot") && !shows("Nachrichten-Bot") }
        app.compose.onNodeWithText("Wetter-Bot").performClick()
        app.waitUntil("the contact request") { app.sent("POST /api/contacts").isNotEmpty() }
        assertTrue(app.sent("POST /api/contacts").single().body.readUtf8().contains("\"fake_number\":\"+49100200\""))
    }
}
