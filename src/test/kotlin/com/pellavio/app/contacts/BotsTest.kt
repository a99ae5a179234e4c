package com.pellavio.app.contacts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** "Kontakt hinzufügen" → Bots: the featured bots come from the server, a search replaces them, and a found bot is added through its bot chat. */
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
        app.answer("/api/bots/+49100200/chat", """{"bot_id":"b2","bot_fake_number":"+49100200","bot_name":"Wetter-Bot","bot_public_key":""}""")
        app.openAddEntry("Kontakt hinzufügen")
        app.compose.onNodeWithText("Bots").performClick()
        app.waitUntil("the featured bot") { shows("Nachrichten-Bot") }
        // A search replaces the featured bots with its results; one of them is added.
        app.compose.onNodeWithText("Bot suchen").performTextInput("Wetter")
        app.compose.mainClock.advanceTimeBy(500) // past the search's wait for further keystrokes
        app.waitUntil("the found bot") { shows("Wetter-Bot") && !shows("Nachrichten-Bot") }
        app.compose.onNodeWithText("Wetter-Bot").performClick()
        // The bot is added through the server's bot chat, not by a contact request.
        app.waitUntil("the added bot") { shows("Bot Wetter-Bot hinzugefügt!") }
        assertEquals("accepted", runBlocking { app.viewModel.contactDao.getContactById("b2") }?.status)
        assertTrue(app.sent("POST /api/contacts").isEmpty())
    }
}
