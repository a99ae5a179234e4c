package com.pellavio.app.chatmedia

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.time.Instant

/**
 * Files Bernd sent into the chat open from their cards: a document in the document viewer, a 3D
 * model (OBJ) in the full-screen 3D view. A 3D file as the last message shows in the contact list as such.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatFileViewersTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)

    private fun file(id: String, type: String, url: String, minutesAgo: Long) = JSONObject().put("id", id).put("sender_id", "u2")
        .put("receiver_id", "u1").put("media_type", type).put("media_url", url).put("timestamp", Instant.now().minusSeconds(minutesAgo * 60).toString())

    init {
        app.answer("/api/chats/u2/messages") {
            MockResponse().setBody(JSONArray().put(file("m1", "document", "/uploads/file/plan.txt", 20)).put(file("m2", "3d", "/uploads/3d/keil.obj", 10)).toString())
        }
        app.answer("/uploads/file/plan.txt", "Treffpunkt um acht")
        // Two triangles.
        app.answer("/uploads/3d/keil.obj", "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 1\nf 1 2 3\nf 1 2 4\n")
    }

    @Test
    fun documentAndModelOpenInTheirViewers() {
        chat.open()
        chat.click("plan.txt")
        app.waitUntil("the document's text") { chat.shows("Treffpunkt um acht") }
        app.compose.onNodeWithContentDescription("Zurück").performClick()

        chat.click("keil.obj")
        // The model turns by itself frame after frame, so the clock is driven by hand from here.
        app.compose.mainClock.autoAdvance = false
        app.waitUntil("the model drawn") {
            app.compose.mainClock.advanceTimeByFrame()
            chat.shows("2 Dreiecke")
        }
    }

    @Test
    fun printFileAsLastMessageShowsAsA3DFileInTheContactList() {
        app.awaitContactList()
        app.waitUntil("Bernd and the chat socket") { chat.shows("Bernd") && chat.peer.connected }
        val meta = JSONObject().put("file_url", "/uploads/3d/keil.obj").put("filename", "keil.obj").put("price", 12)
        chat.peer.send("message", JSONObject().put("message_id", "m3").put("media_type", "3dprint").put("media_url", "/uploads/3d/keil.obj").put("content_blob", meta.toString()))
        app.waitUntil("the 3D file as Bernd's last message") { chat.shows("🧊 3D-Datei") }
        assertFalse(chat.shows("file_url"))
    }
}
