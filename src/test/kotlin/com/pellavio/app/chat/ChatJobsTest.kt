package com.pellavio.app.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.createPoll
import com.pellavio.app.ui.deleteMessages
import com.pellavio.app.ui.scheduleMessage
import com.pellavio.app.ui.setMessagePinned
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The one-to-one chat between Anna (the app, u1) and Bernd (u2, a second client of the server):
 * history and read receipts, scheduled messages, polls and answers from a notification.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    @get:Rule
    val app = SignedInApp()
    private val bernd = ChatPeer(app)

    init {
        app.answer("/api/chats/u2/messages") {
            MockResponse().setBody(JSONArray().put(bernd.historyItem("m1", "Wie war die Wanderung?", 30)).toString())
        }
        app.answer("/api/chats/u2/clear", "")
    }

    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun row(messageId: String) = runBlocking { app.viewModel.messageDao.getMessageById(messageId) }

    private fun openBerndsChat() {
        app.awaitContactList()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") && bernd.connected }
        app.compose.onNodeWithText("Bernd").performClick()
        app.waitUntil("the chat screen") { app.compose.onAllNodes(hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isNotEmpty() }
        app.waitUntil("the chat's opening told to the server") { bernd.framesOf("chat_focus").any { it.optString("chat_id") == "u2" } }
        app.waitUntil("the history request") { app.sent("GET /api/chats/u2/messages").isNotEmpty() }
        app.waitUntil("the history stored") { row("m1") != null }
        app.waitUntil("the history, decrypted: ${row("m1")?.content}") { shows("Wie war die Wanderung?") }
    }

    @Test
    fun openedChatShowsTheHistoryAndLiveMessagesAreReceipted() {
        openBerndsChat()
        assertTrue(row("m1")!!.isEncrypted)

        // Bernd types, then writes while Anna has the chat open.
        bernd.send("typing")
        app.waitUntil("the typing indicator") { app.viewModel.partnerIsTyping.value }
        bernd.send("message", JSONObject().put("message_id", "m2").put("media_type", "text").put("content_blob", bernd.encrypt("Bis gleich")))
        app.waitUntil("Bernd's message") { shows("Bis gleich") }
        app.waitUntil("delivered and read receipts for it") {
            bernd.framesOf("delivered").any { it.getJSONObject("payload").optString("message_id") == "m2" } &&
                bernd.framesOf("read_receipt").any { it.getJSONObject("payload").optString("message_id") == "m2" }
        }
    }

    @Test
    fun scheduledMessageGoesEncryptedAndTheServersRefusalIsReported() {
        app.answer("/api/messages/scheduled") { req ->
            if (req.method == "GET") MockResponse().setBody("[]")
            else MockResponse().setBody("""{"id":"s1","chat_id":"u2","content":"x","scheduled_at":"2026-12-24T08:00:00Z"}""")
        }
        openBerndsChat()
        var result: Pair<Boolean, String?>? = null
        app.viewModel.scheduleMessage("u2", "text", "Frohe Weihnachten", "2026-12-24T08:00:00Z") { ok, err -> result = ok to err }
        app.waitUntil("the answer") { result != null }
        assertEquals(true, result!!.first)
        val body = JSONObject(app.sent("POST /api/messages/scheduled").single().body.readUtf8())
        assertEquals("u2", body.getString("chat_id"))
        assertEquals("Frohe Weihnachten", bernd.decrypt(body.getString("content")))

        app.answer("/api/messages/scheduled", """{"detail":"scheduled_at unlesbar"}""", code = 400)
        result = null
        app.viewModel.scheduleMessage("u2", "text", "Später", "bald") { ok, err -> result = ok to err }
        app.waitUntil("the refusal") { result != null }
        assertEquals(false, result!!.first)
        assertTrue(result!!.second.orEmpty().contains("scheduled_at unlesbar"))
    }

    @Test
    fun notificationReplyGoesEncryptedToTheSender() {
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.awaitSignedIn()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") && bernd.connected }
        // The chat is not open, so Bernd's message is announced.
        bernd.send("message", JSONObject().put("message_id", "m5").put("media_type", "text").put("content_blob", bernd.encrypt("Kommst du?")))
        val manager = app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.waitUntil("the notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        val reply = shadowOf(manager).allNotifications.single().actions.first { it.remoteInputs?.isNotEmpty() == true }

        val input = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs, input, Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "Gleich da") })
        reply.actionIntent.send(app.context, 0, input)
        app.waitUntil("the reply frame") { bernd.framesOf("message").isNotEmpty() }
        val payload = bernd.framesOf("message").single().getJSONObject("payload")
        assertEquals("Gleich da", bernd.decrypt(payload.getString("content_blob")))
        // Answering marked Bernd's message read.
        app.waitUntil("the message read") { row("m5")!!.isRead }
    }

    @Test
    fun pollIsPostedIntoTheChatAndVotedOn() {
        var votes = "[0,0]"
        var myVote = "null"
        app.answer("/api/polls", """{"id":"p1","question":"Wohin?","options":["Berg","See"],"results":[0,0],"created_by":"u1","receiver_id":"u2"}""")
        app.answer("/api/polls/p1") {
            MockResponse().setBody("""{"id":"p1","question":"Wohin?","options":["Berg","See"],"results":$votes,"created_by":"u1","receiver_id":"u2","user_vote":$myVote}""")
        }
        app.answer("/api/polls/p1/vote") { votes = "[0,1]"; myVote = "1"; MockResponse().setBody("") }
        openBerndsChat()

        runBlocking { app.viewModel.createPoll("Wohin?", listOf("Berg", "See"), "u2", false) }
        val created = JSONObject(app.sent("POST /api/polls").single().body.readUtf8())
        assertEquals("u2" to 2, created.getString("receiver_id") to created.getJSONArray("options").length())
        // Bernd gets the poll as an encrypted chat message that names it.
        app.waitUntil("the poll message") { bernd.framesOf("message").isNotEmpty() }
        val payload = bernd.framesOf("message").single().getJSONObject("payload")
        assertEquals("poll", payload.getString("media_type"))
        assertEquals("p1", JSONObject(bernd.decrypt(payload.getString("content_blob"))!!).getString("poll_id"))

        app.waitUntil("the poll in the chat") { shows("Wohin?") && shows("See") }
        app.compose.onNodeWithText("See").performClick()
        app.waitUntil("the vote") { app.sent("POST /api/polls/p1/vote").isNotEmpty() }
        assertEquals(1, JSONObject(app.sent("POST /api/polls/p1/vote").single().body.readUtf8()).getInt("option_index"))
        app.waitUntil("the own vote marked") { shows("✓ See") }
        runBlocking { assertEquals(1, app.viewModel.pollDao.getPollById("p1")!!.userVote) }
    }

}
