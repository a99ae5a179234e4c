package com.pellavio.app.chatmedia

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.time.Instant

/**
 * The media gallery of Bernd's chat (chat menu "Medien"): the chat's own picture plus the older
 * media the server pages in before it; a document there opens in the document viewer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatMediaGalleryTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)

    private fun media(id: String, type: String, url: String, hoursAgo: Long) = JSONObject().put("id", id).put("sender_id", "u2")
        .put("receiver_id", "u1").put("media_type", type).put("media_url", url).put("timestamp", Instant.now().minusSeconds(hoursAgo * 3600).toString())

    init {
        app.answer("/api/chats/u2/messages") { MockResponse().setBody(JSONArray().put(media("m1", "image", "/uploads/image/neu.jpg", 1)).toString()) }
        // Newest first, before the message the app names.
        app.answer("/api/chats/u2/media") {
            MockResponse().setBody(JSONArray().put(media("m0", "image", "/uploads/image/alt.jpg", 48)).put(media("d0", "document", "/uploads/file/bericht.txt", 72)).toString())
        }
        app.answer("/uploads/file/bericht.txt", "Hallo aus dem Bericht")
    }

    @Test
    fun galleryAddsTheServersOlderMediaAndOpensADocumentInItsViewer() {
        chat.open()
        // The gallery asks for what lies before the chat's own oldest medium, once that has arrived.
        app.waitUntil("the chat's picture stored") { runBlocking { app.viewModel.messageDao.getMessageById("m1") } != null }
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        chat.click("Medien")
        // The gallery's load runs as an effect of its screen, so the wait looks at the screen (which lets it run).
        app.waitUntil("both pictures and the document counted") { chat.shows("Medien (3)") && chat.shows("Fotos & Videos (2)") && chat.shows("Dokumente (1)") }
        val url = app.sent("GET /api/chats/u2/media").single().requestUrl!!
        assertEquals("m1", url.queryParameter("before"))
        assertEquals((app.viewModel.CHAT_MEDIA_PAGE_SIZE + 1).toString(), url.queryParameter("limit"))

        // The tab row scrolls sideways; the last tab may lie beyond the screen's edge.
        app.compose.onNodeWithText("Dokumente (1)").performScrollTo().performClick()
        chat.click("bericht.txt")
        app.waitUntil("the document's text in the viewer") { chat.shows("Hallo aus dem Bericht") }
    }
}
