package com.pellavio.app.creator

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.testing.SignedInApp
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

/** Watching a creator's live room from the Sparks feed: the live chat over its socket, writing in it, and reporting a message. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveRoomTest {
    @get:Rule
    val app = SignedInApp()

    /** The server end of the room's chat: greets with the viewer count and one message. */
    private val chat = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send("""{"type":"viewer_count","count":12}""")
            webSocket.send("""{"type":"chat_message","user_id":"u7","user_name":"Lea","text":"Hallo zusammen"}""")
            webSocket.send("""{"type":"system_message","text":"Willkommen im Live-Chat"}""")
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        // As the server, a written line goes to everyone in the room, its writer too.
        override fun onMessage(webSocket: WebSocket, text: String) {
            written += JSONObject(text)
            webSocket.send(JSONObject().put("type", "chat_message").put("user_id", "u1").put("user_name", "Anna").put("text", written.last().getString("text")).toString())
        }
    }
    private val written = CopyOnWriteArrayList<JSONObject>()

    init {
        app.answer("/api/vip/feed", """[{"id":"l1","creator_id":"c9","media_type":"image_spark","title":"Live","creator_name":"Carla","is_live":true}]""")
        app.answer("/api/sparks/liked", "[]")
        // Not live any more by the time the room asks: the room says so and keeps its chat.
        app.answer("/api/creators/c9/live", """{"creator_id":"c9","is_live":false,"viewer_count":3}""")
        app.answer("/ws/live/c9") { MockResponse().withWebSocketUpgrade(chat) }
        app.answer("/api/reports", "")
    }

    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    @Test
    fun liveRoomShowsTheChatAndReportsAMessage() {
        app.awaitSignedIn()
        waitUntil("the start hint") { shows("Später") }
        app.compose.onNodeWithText("Später").performClick()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("", "spark_view") }
        waitUntil("the live spark") { shows("LIVE") }
        app.compose.onNodeWithText("LIVE").performClick()

        waitUntil("the chat") { shows("Hallo zusammen") && shows("Willkommen im Live-Chat") }
        // The room's state comes by its own request, beside the chat.
        waitUntil("the room's state") { shows("Der Stream ist gerade nicht live.") && shows("12") }
        assertEquals("tok-1", app.sent("GET /ws/live/c9").single().requestUrl!!.queryParameter("token"))

        // The viewer writes in the chat: the line goes out on the room's socket and comes back to all.
        app.compose.onNode(hasSetTextAction()).performTextInput("Schöner Stream!")
        app.compose.onNodeWithContentDescription("Senden").performClick()
        waitUntil("my line in the chat") { shows("Schöner Stream!") }
        assertEquals("chat_message" to "Schöner Stream!", written.single().let { it.getString("type") to it.getString("text") })

        app.compose.onNodeWithText("Hallo zusammen").performClick()
        waitUntil("the report sheet") { shows("Nachricht melden") }
        app.compose.onNodeWithText("Nachricht melden").performClick()
        waitUntil("the report") { app.sent("POST /api/reports").isNotEmpty() }
        val body = app.sent("POST /api/reports").single().body.readUtf8()
        assertTrue(body, body.contains("\"u7\"") && body.contains("live_room:c9"))
        waitUntil("the thanks") { ShadowToast.getTextOfLatestToast() == "Danke, die Meldung wurde gesendet." }

        // Leaving the room hangs up its chat.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntil("the chat closed") { !app.viewModel.isLiveChatConnected.value }
    }
}
