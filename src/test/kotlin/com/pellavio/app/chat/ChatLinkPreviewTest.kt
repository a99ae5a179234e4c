package com.pellavio.app.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A link typed into the chat's composer gets its preview above the field (web pages and app content); a sent app link, in its bubble. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatLinkPreviewTest {
    @get:Rule
    val app = SignedInApp()
    private val bernd = ChatPeer(app)

    init {
        app.answer("/api/chats/u2/messages", "[]")
        app.answer("/seite") {
            MockResponse().setBody(
                """<html><head><title>Ersatztitel</title><meta property="og:title" content="Wanderkarte Harz">""" +
                    """<meta property="og:site_name" content="Kartenportal"></head><body></body></html>"""
            )
        }
        app.answer("/api/content/c7/preview", """{"id":"c7","title":"Sonnenaufgang","creator_username":"lena"}""")
    }

    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits with the screen's frames (and its typing pause) running. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeBy(100); check() }

    @Test
    fun typedLinkShowsItsPreviewUntilClosedOrSent() {
        app.awaitContactList()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") && bernd.connected }
        app.compose.onNodeWithText("Bernd").performClick()
        app.waitUntil("the chat screen") { app.compose.onAllNodes(hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isNotEmpty() }
        app.waitUntil("the history loaded") { app.sent("GET /api/chats/u2/messages").isNotEmpty() }

        // A web page: its Open Graph title and site name.
        app.compose.onNode(hasSetTextAction()).performTextInput("Schau mal ${app.server.url("/seite")}.")
        waitUntil("the page's preview") { shows("Wanderkarte Harz") && shows("Kartenportal") }
        assertTrue(app.sent("GET /seite").single().getHeader("User-Agent")!!.startsWith("Mozilla/5.0"))
        app.compose.onNodeWithContentDescription("Schließen").performClick()
        waitUntil("the preview closed") { !shows("Wanderkarte Harz") }
        assertEquals(null, app.viewModel.linkPreview.value)

        // An app link is previewed through the server's content preview, not fetched as a page.
        app.compose.onNode(hasSetTextAction()).performTextReplacement("lethe://sp?id=c7")
        waitUntil("the content's preview") { shows("Sonnenaufgang") && shows("@lena") }
        assertEquals(1, app.sent("GET /api/content/c7/preview").size)
        app.compose.onNodeWithContentDescription("Senden").performClick()
        waitUntil("the message sent") { bernd.framesOf("message").isNotEmpty() }
        waitUntil("the preview gone with the sent text") { app.viewModel.linkPreview.value == null }
        // The sent bubble shows the content's preview of its own.
        waitUntil("the bubble's preview") { app.sent("GET /api/content/c7/preview").size == 2 && shows("@lena") }
    }
}
