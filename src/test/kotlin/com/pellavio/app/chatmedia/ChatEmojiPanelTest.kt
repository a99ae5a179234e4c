/*
 * Opens Bernd's chat in a signed-in app and drives the emoji panel through Compose test nodes. The
 * init block answers the chat's message list with an empty array. It also answers the GIPHY key
 * request with a base_url on the mock server, so the trending and search requests land on the two
 * stubs below it. The test checks the screen, then the request the app sent, then the socket
 * frame, and last the local message row.
 */
package com.pellavio.app.chatmedia

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The emoji panel under the chat's input: an emoji goes into the text; its GIF tab shows GIPHY's
 * trends, searches after typing, and a picked GIF is sent as its address.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatEmojiPanelTest {
    /**
     * Field initializers run in declaration order, so the rule exists before chat and the init
     * block use it.
     */
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)

    /**
     * Builds a GIPHY-shaped reply with one GIF whose image lies on the mock server. gifs("g2",
     * "Katze tanzt") points at /gif/g2.gif, and the test later finds that GIF on screen by its
     * title as content description.
     */
    private fun gifs(id: String, title: String) =
        """{"data":[{"id":"$id","title":"$title","images":{"fixed_width":{"url":"${app.server.url("/gif/$id.gif")}"}}}]}"""

    init {
        app.answer("/api/chats/u2/messages", "[]")
        // Setting base_url to the mock server's /giphy/ sends trending and search to the stubs at
        // /giphy/v1/gifs/...
        app.answer("/api/giphy/key") { MockResponse().setBody(JSONObject().put("api_key", "k-1").put("base_url", app.server.url("/giphy/").toString()).toString()) }
        app.answer("/giphy/v1/gifs/trending") { MockResponse().setBody(gifs("g1", "Winken")) }
        app.answer("/giphy/v1/gifs/search") { MockResponse().setBody(gifs("g2", "Katze tanzt")) }
    }

    private fun hasDescription(text: String) = app.compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun emojiGoesIntoTheTextAndAGifFoundBySearchIsSent() {
        chat.open()
        app.compose.onNodeWithContentDescription("Emojis").performClick()
        app.waitUntil("the emoji groups") { chat.shows("Smileys") }
        // onFirst picks one node in case the emoji appears more than once on the panel.
        app.compose.onAllNodes(hasText("😂")).onFirst().performClick()
        // hasSetTextAction narrows the match to the editable input, so the emoji button on the
        // panel cannot satisfy the wait.
        app.waitUntil("the emoji in the input") { app.compose.onAllNodes(hasSetTextAction() and hasText("😂")).fetchSemanticsNodes().isNotEmpty() }

        app.compose.onNodeWithText("GIF").performClick()
        app.waitUntil("GIPHY's trends") { hasDescription("Winken") }
        app.compose.onNodeWithText("GIFs durchsuchen...").performTextInput("katze")
        // Each poll moves the main clock 100 ms, which lets the pause after typing elapse before
        // the search result is checked.
        app.waitUntil("the search, after the typing pauses") {
            app.compose.mainClock.advanceTimeBy(100)
            hasDescription("Katze tanzt")
        }
        // last() takes the most recent search request, since earlier ones may have gone out for a
        // partial query.
        assertEquals("katze", app.sent("GET /giphy/v1/gifs/search").last().requestUrl!!.queryParameter("q"))
        app.compose.onNodeWithContentDescription("Katze tanzt").performClick()
        app.waitUntil("the GIF over the socket") { chat.sentMessages().any { it.optString("media_type") == "gif" } }
        // single() also asserts that exactly one GIF message went over the socket.
        val sent = chat.sentMessages().single { it.optString("media_type") == "gif" }
        assertEquals(app.server.url("/gif/g2.gif").toString(), sent.getString("media_url"))
        // The client_message_id from the socket frame finds the locally stored copy of the same
        // message.
        val row = runBlocking { app.viewModel.messageDao.getMessageByClientId(sent.getString("client_message_id")) }
        assertEquals("gif", row!!.mediaType)
    }
}
