/*
 * Robolectric tests that drive the signed-in app against a mock HTTP server and a scripted peer
 * client (u2) on the chat socket, checking both the screen and what the peer or server received.
 * The SignedInApp rule supplies the app, its view model, DAOs and Compose rule; BerndsChat wraps
 * that same app and exposes the peer, whose received frames, encrypt/decrypt helpers and
 * server-side messages the tests use. Each test acts through Compose nodes or direct view-model
 * calls, then polls with waitUntil on peer frames, recorded HTTP requests, DAO rows or shadowed
 * notifications. The history answer set in init serves every test; some tests register a new
 * answer for the same path so a later reload sees a different history.
 */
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
import android.view.WindowManager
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
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.RemoteMessage
import com.pellavio.app.CarVoicePlaybackService
import com.pellavio.app.LetheFcmService
import com.pellavio.app.chatmedia.BerndsChat
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.createPoll
import com.pellavio.app.ui.deleteMessages
import com.pellavio.app.ui.scheduleMessage
import com.pellavio.app.ui.setMessagePinned
import com.pellavio.app.ui.setNotificationsEnabled
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The one-to-one chat between Anna (the app, u1) and Bernd (u2, a second client of the server):
 * history, sending with end-to-end encryption, receipts, typing, reactions, pins, deletion,
 * drafts, wallpaper and Lumis, forwarding, screenshot notices, scheduled messages, polls and
 * answers from a notification.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    /**
     * JUnit 4 reads rules through a public getter, so the annotation targets the getter of this
     * property.
     */
    @get:Rule
    val app = SignedInApp()
    /**
     * Built when JUnit constructs the test instance, which happens before the rule starts the app;
     * the peer is taken from this wrapper once and shared by all helpers below.
     */
    private val chat = BerndsChat(app)
    private val bernd = chat.peer

    /**
     * These answers are registered at construction time, so they are in place before the rule's
     * statement runs and before any request the app makes on sign-in.
     */
    init {
        app.answer("/api/chats/u2/messages") {
            // The history holds a single entry m1 from the peer; tests expect its stored row to be
            // encrypted and its text to appear decrypted on screen.
            MockResponse().setBody(JSONArray().put(bernd.historyItem("m1", "Wie war die Wanderung?", 30)).toString())
        }
        // Empty body answer for the chat's clear call, used when the whole chat is emptied from
        // its menu.
        app.answer("/api/chats/u2/clear", "")
    }

    /**
     * fetchSemanticsNodes does not assert, so this can be polled inside waitUntil; substring
     * matching lets a label such as "✓ See" count as showing "See".
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Blocking DAO read by server id; it returns null while the row is absent or after it was
     * deleted, which the deletion and clearing checks rely on.
     */
    private fun row(messageId: String) = runBlocking { app.viewModel.messageDao.getMessageById(messageId) }

    /**
     * The waits run in order: focus frame to the peer, history request to the server, row stored,
     * then decrypted text on screen; later steps in each test assume all four.
     */
    private fun openBerndsChat() {
        chat.open()
        app.waitUntil("the chat's opening told to the server") { bernd.framesOf("chat_focus").any { it.optString("chat_id") == "u2" } }
        app.waitUntil("the history request") { app.sent("GET /api/chats/u2/messages").isNotEmpty() }
        app.waitUntil("the history stored") { row("m1") != null }
        // The stored content is put into the wait's description, so a timeout reports what was
        // actually stored instead of only the missing text.
        app.waitUntil("the history, decrypted: ${row("m1")?.content}") { shows("Wie war die Wanderung?") }
    }

    @Test
    fun openedChatShowsTheHistoryAndLiveMessagesAreReceipted() {
        openBerndsChat()
        // Read after the history wait, so the row is the one built from the server's answer.
        assertTrue(row("m1")!!.isEncrypted)

        // Bernd types, then writes while Anna has the chat open.
        bernd.send("typing")
        // The typing frame from the peer only flips a view-model flag; the wait checks that flag
        // rather than the screen.
        app.waitUntil("the typing indicator") { app.viewModel.partnerIsTyping.value }
        bernd.send("message", JSONObject().put("message_id", "m2").put("media_type", "text").put("content_blob", bernd.encrypt("Bis gleich")))
        app.waitUntil("Bernd's message") { shows("Bis gleich") }
        // Both receipts are required because the chat is open and focused when the message
        // arrives; a delivered receipt alone would pass even if it was never read.
        app.waitUntil("delivered and read receipts for it") {
            bernd.framesOf("delivered").any { it.getJSONObject("payload").optString("message_id") == "m2" } &&
                bernd.framesOf("read_receipt").any { it.getJSONObject("payload").optString("message_id") == "m2" }
        }
    }

    @Test
    fun backAfter35sInTheBackgroundTheOpenChatShowsANewMessage() {
        openBerndsChat()
        // Moving the scenario to CREATED puts the activity in the background; idling the main
        // looper by 35 seconds lets delayed background work run, after which the socket is
        // expected to be closed.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS)
        app.waitUntil("the socket closed in the background") { !app.viewModel.webSocketManager.isConnected() }
        // Resuming the activity must bring the socket back without reopening the chat.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitUntil("the socket open again") { app.viewModel.webSocketManager.isConnected() }
        bernd.send("message", JSONObject().put("message_id", "m2").put("media_type", "text").put("content_blob", bernd.encrypt("Wieder da?")))
        app.waitUntil("Bernd's message") { shows("Wieder da?") }
        // The chat is open again in the foreground, so the new message must not produce any
        // notification.
        assertTrue(shadowOf(app.context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun messagesNotifiedByPushOrSocketAreStoredOnceAsNotified() {
        // Signed in but without opening the chat, so the pushed messages arrive for a closed chat.
        app.awaitSignedIn()
        // The reloads the two pushes start get their answers only after the pushes marked the messages notified.
        app.answer("/api/messages/m5/notified", "")
        app.answer("/api/messages/m6/notified", "")
        // The handler blocks the reload's response, polling every 20 ms until the m6 notified POST
        // was recorded or WAIT_MS has passed since the request, then returns both messages.
        app.answer("/api/chats/u2/messages") {
            val until = System.currentTimeMillis() + SignedInApp.WAIT_MS
            while (System.currentTimeMillis() < until && app.sent("POST /api/messages/m6/notified").isEmpty()) Thread.sleep(20)
            MockResponse().setBody(JSONArray().put(bernd.historyItem("m5", "Schon gesehen?", 1)).put(bernd.historyItem("m6", "Hallo?", 2)).toString())
        }
        // The service is created through Robolectric and its onMessageReceived is called directly
        // with a RemoteMessage built from a data Bundle carrying type, sender, message id and
        // body.
        val fcm = Robolectric.buildService(LetheFcmService::class.java).create().get()
        for ((id, body) in listOf("m5" to "Schon gesehen?", "m6" to "Hallo?")) fcm.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "message"); putString("sender_id", "u2"); putString("message_id", id); putString("body", body)
        }))
        // Each push starts its own reload, hence at least two history requests before the rows are
        // checked.
        app.waitUntil("both reloads answered") { app.sent("GET /api/chats/u2/messages").size >= 2 && row("m6") != null }
        app.compose.waitForIdle()
        val rows = runBlocking { app.viewModel.messageDao.getAllMessages() }.filter { it.messageId in setOf("m5", "m6") }
        // Comparing the sorted ids from all rows, not a set, makes a duplicate row for either
        // message fail the check.
        assertEquals(listOf("m5", "m6"), rows.mapNotNull { it.messageId }.sorted())
        assertTrue(rows.all { it.isDeliveredAsNotification })
        // A message shown over the socket in the background is marked as notified too.
        app.waitUntil("the chat socket") { bernd.connected }
        // The foreground flag is changed on the UI thread, so the next socket message is handled
        // as arriving in the background.
        app.compose.runOnUiThread { app.viewModel.setAppInForeground(false) }
        bernd.send("message", JSONObject().put("message_id", "m7").put("media_type", "text").put("content_blob", bernd.encrypt("Noch da?")))
        app.waitUntil("the socket's message") { row("m7") != null }
        assertTrue(row("m7")!!.isDeliveredAsNotification)
    }

    @Test
    fun sentTextLeavesEncryptedAndTicksWithTheReceipts() {
        openBerndsChat()
        // The composer is found as the node that accepts text input.
        app.compose.onNode(hasSetTextAction()).performTextInput("Hallo Bernd")
        // The screen reports the changed text from its effects, which run while it is idled.
        app.waitUntil("the typing event") { app.compose.waitForIdle(); bernd.framesOf("typing").any { it.getString("receiver_id") == "u2" } }
        // The send button is found by its content description.
        app.compose.onNodeWithContentDescription("Senden").performClick()

        app.waitUntil("the message frame") { bernd.framesOf("message").isNotEmpty() }
        val frame = bernd.framesOf("message").single()
        assertEquals("u2", frame.getString("receiver_id"))
        val payload = frame.getJSONObject("payload")
        // The blob must differ from the plain text, and only the peer's decryption recovers it.
        assertNotEquals("Hallo Bernd", payload.getString("content_blob"))
        assertEquals("Hallo Bernd", bernd.decrypt(payload.getString("content_blob")))

        // The server acknowledges with its id, then Bernd's device and Bernd himself confirm.
        val clientId = payload.getString("client_message_id")
        // The server's acknowledgement maps the client id to the server id m9; only after it is
        // the row findable by m9.
        bernd.server("message_sent", JSONObject().put("client_message_id", clientId).put("message_id", "m9"))
        app.waitUntil("the server id") { row("m9") != null }
        bernd.send("delivered", JSONObject().put("message_id", "m9"))
        // Status 2 follows the delivered receipt for m9, status 3 the read receipt, which names
        // the chat partner u1 rather than a message id.
        app.waitUntil("delivered") { row("m9")!!.deliveryStatus == 2 }
        bernd.send("read_receipt", JSONObject().put("chat_partner", "u1"))
        app.waitUntil("read") { row("m9")!!.deliveryStatus == 3 }
    }

    @Test
    fun textAndPollWrittenWhileTheSocketIsDownStayPendingAndGoOnReconnect() {
        // The poll creation answer is registered before the chat opens, so createPoll can succeed
        // while the socket is down.
        app.answer("/api/polls", """{"id":"p1","question":"Wohin?","options":["Berg","See"],"results":[0,0],"created_by":"u1","receiver_id":"u2"}""")
        openBerndsChat()
        // The wait for the disconnect ensures the text and poll below are written while no socket
        // is available.
        bernd.dropSocket()
        app.waitUntil("the socket down") { !app.viewModel.webSocketManager.isConnected() }
        app.compose.onNode(hasSetTextAction()).performTextInput("Bin im Tunnel")
        app.compose.onNodeWithContentDescription("Senden").performClick()
        // The poll is created through the view model, not through the screen.
        runBlocking { app.viewModel.createPoll("Wohin?", listOf("Berg", "See"), "u2", false) }
        // A lambda, so each call queries the DAO afresh for u1's pending outgoing messages.
        val pending = { runBlocking { app.viewModel.messageDao.getPendingOutgoingTextMessages("u1") } }
        app.waitUntil("both pending") { pending().size == 2 }
        // Nothing has reached the peer while the socket is down.
        assertTrue(bernd.framesOf("message").isEmpty())
        // The server has the text before its acknowledgement comes: the history of the reconnect,
        // answered once the text went out again, holds it under its client id.
        val clientId = pending().first { it.mediaType == "text" }.clientMessageId
        app.answer("/api/chats/u2/messages") {
            val until = System.currentTimeMillis() + SignedInApp.WAIT_MS
            // Same polling pattern as before: the history answer waits until a message frame
            // carrying the pending text's client id was sent, or WAIT_MS has run out.
            while (System.currentTimeMillis() < until && bernd.framesOf("message").none { it.getJSONObject("payload").optString("client_message_id") == clientId }) Thread.sleep(20)
            MockResponse().setBody(JSONArray().put(bernd.historyItem("m7", "Bin im Tunnel", 0).put("sender_id", "u1")
                .put("receiver_id", "u2").put("client_message_id", clientId)).toString())
        }

        // Letting the peer be reached again starts the reconnect, which resends both pending items
        // and reloads the history.
        bernd.reachable = true
        // A frame sent again before its acknowledgement is dropped by the receiver (same client_message_id).
        val sent = { bernd.framesOf("message").map { it.getJSONObject("payload") } }
        // Compared as a set of media types because the order in which text and poll go out is not
        // fixed.
        app.waitUntil("both sent on the reconnect") { sent().map { it.getString("media_type") }.toSet() == setOf("text", "poll") }
        val (text, poll) = listOf("text", "poll").map { type -> sent().first { it.getString("media_type") == type } }
        assertEquals("Bin im Tunnel", bernd.decrypt(text.getString("content_blob")))
        assertEquals("p1", JSONObject(bernd.decrypt(poll.getString("content_blob"))!!).getString("poll_id"))
        app.waitUntil("the history of the reconnect") { row("m7") != null }
        // Exactly one row with this text shows the history entry carrying the same client id
        // replaced the pending row instead of adding a second one.
        assertEquals(1, runBlocking { app.viewModel.messageDao.getRecentMessagesForChat("u2", 50) }.count { it.content == "Bin im Tunnel" })
        bernd.server("message_sent", JSONObject().put("client_message_id", text.getString("client_message_id")).put("message_id", "m7"))
        bernd.server("message_sent", JSONObject().put("client_message_id", poll.getString("client_message_id")).put("message_id", "m8"))
        // Pending is empty only after both acknowledgements, and each row is then marked sent
        // under its server id.
        app.waitUntil("both acknowledged") { pending().isEmpty() && row("m7")?.isSent == true && row("m8")?.isSent == true }
    }

    @Test
    fun reactionsPinsDeletionAndClearingReachTheOtherSide() {
        openBerndsChat()
        val m1 = row("m1")!!

        // The reaction is set by the view model on the row read from the DAO.
        app.viewModel.setReaction("u2", m1, "👍")
        app.waitUntil("the reaction frame") { bernd.framesOf("reaction").isNotEmpty() }
        val reaction = bernd.framesOf("reaction").single().getJSONObject("payload")
        assertEquals("m1" to "add", reaction.getString("message_id") to reaction.getString("action"))
        // Bernd's own reaction joins Anna's; both are kept per user.
        bernd.send("reaction", JSONObject().put("message_id", "m1").put("emoji", "❤️").put("action", "add"))
        // The reaction field is expected to hold entries for both user ids, u1 and u2, at once.
        app.waitUntil("both reactions") { row("m1")!!.reaction.orEmpty().let { it.contains("u1") && it.contains("u2") } }

        // isPinned is checked right after the blocking call, before the pin frame is seen, so the
        // local row must be updated first.
        runBlocking { app.viewModel.setMessagePinned(true, m1.localId, "m1", "u2") }
        assertTrue(row("m1")!!.isPinned)
        app.waitUntil("the pin frame") { bernd.framesOf("pin_message").isNotEmpty() }
        assertEquals(true, bernd.framesOf("pin_message").single().getJSONObject("payload").getBoolean("pinned"))

        // Deletion takes local ids; after the frame the row for m1 is gone from the DAO.
        app.viewModel.deleteMessages(setOf(m1.localId))
        app.waitUntil("the delete frame") { bernd.framesOf("delete_message").isNotEmpty() }
        assertEquals(null, row("m1"))

        // Bernd writes again; Anna clears the whole chat from its menu.
        bernd.send("message", JSONObject().put("message_id", "m3").put("media_type", "text").put("content_blob", bernd.encrypt("Noch da?")))
        app.waitUntil("the new message") { shows("Noch da?") }
        // The menu is opened by content description and clearing is chosen by its label.
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        app.compose.onNodeWithText("Chat leeren").performClick()
        app.waitUntil("the server's clear mark") { app.sent("POST /api/chats/u2/clear").isNotEmpty() }
        // Both the DAO row and the on-screen text must be gone; the server's clear call alone is
        // not enough.
        app.waitUntil("the chat emptied") { row("m3") == null && !shows("Noch da?") }
    }

    @Test
    fun draftStaysWhenTheChatIsLeft() {
        openBerndsChat()
        app.compose.onNode(hasSetTextAction()).performTextInput("Halbfertig")
        // Leaving by the back button; the draft is read only after the chat's menu node has
        // disappeared.
        app.compose.onNodeWithContentDescription("Zurück").performClick()
        // The chat keeps its draft when its screen goes, at the end of the way back.
        app.waitUntil("the chat left") { app.compose.onAllNodes(hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isEmpty() }
        assertEquals("Halbfertig", app.viewModel.getChatDraft("u2"))

        // Tapping the peer's entry in the list reopens the chat, and the composer must hold the
        // draft again.
        app.compose.onNodeWithText("Bernd").performClick()
        app.waitUntil("the draft back in the composer") { app.compose.onAllNodes(hasSetTextAction() and hasText("Halbfertig")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun scheduledMessageGoesEncryptedCanBeCancelledAndTheServersRefusalIsReported() {
        // planned is what GET returns: empty at first, then the POSTed body with id s1 added.
        var planned = "[]"
        app.answer("/api/messages/scheduled") { req ->
            if (req.method == "POST") planned = JSONArray().put(JSONObject(req.body.clone().readUtf8()).put("id", "s1")).toString()
            // Any method other than GET gets the same fixed scheduled-message object back.
            MockResponse().setBody(if (req.method == "GET") planned else """{"id":"s1","chat_id":"u2","content":"x","scheduled_at":"2026-12-24T08:00:00Z"}""")
        }
        openBerndsChat()
        var result: Pair<Boolean, String?>? = null
        // The callback stores success and error as a pair; null means no answer yet.
        app.viewModel.scheduleMessage("u2", "text", "Frohe Weihnachten", "2026-12-24T08:00:00Z") { ok, err -> result = ok to err }
        // The chat screen's own loads of the planned list come first; they run with the screen.
        app.waitUntil("the answer") { app.compose.waitForIdle(); result != null }
        assertEquals(true, result!!.first)
        val body = JSONObject(app.sent("POST /api/messages/scheduled").single().body.readUtf8())
        assertEquals("u2", body.getString("chat_id"))
        // The scheduled content is stored encrypted and only the peer's decryption yields the
        // typed text.
        assertEquals("Frohe Weihnachten", bernd.decrypt(body.getString("content")))
        // The chat's list of planned messages shows the typed text.
        app.waitUntil("the planned message's bar") { shows("Anzeigen") }
        app.compose.onNodeWithText("Anzeigen").performClick()
        app.waitUntil("the planned text in the list") { shows("Frohe Weihnachten") }
        // Cancelled there, it leaves the list once the server confirmed.
        app.answer("/api/messages/scheduled/s1", "", code = 204)
        app.compose.onNodeWithContentDescription("Geplante Nachricht abbrechen").performClick()
        app.waitUntil("the entry gone") { shows("Keine geplanten Nachrichten") }
        // Exactly one DELETE, so the cancel does not repeat the request.
        assertEquals(1, app.sent("DELETE /api/messages/scheduled/s1").size)
        app.compose.onNodeWithText("Schließen").performClick()

        // The same path now answers 400 with a detail, which must reach the callback's error text.
        app.answer("/api/messages/scheduled", """{"detail":"scheduled_at unlesbar"}""", code = 400)
        result = null
        // An unreadable time is sent; the refusal comes from the server's answer registered just
        // above.
        app.viewModel.scheduleMessage("u2", "text", "Später", "bald") { ok, err -> result = ok to err }
        app.waitUntil("the refusal") { result != null }
        assertEquals(false, result!!.first)
        assertTrue(result!!.second.orEmpty().contains("scheduled_at unlesbar"))
    }

    @Test
    fun notificationReplyGoesEncryptedToTheSender() {
        // Posting notifications needs this runtime permission on newer Android versions; without
        // it no notification would appear.
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.awaitSignedIn()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") && bernd.connected }
        // The chat is not open, so Bernd's message is announced.
        bernd.send("message", JSONObject().put("message_id", "m5").put("media_type", "text").put("content_blob", bernd.encrypt("Kommst du?")))
        val manager = app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.waitUntil("the notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        // The reply action is the one that carries remote inputs.
        val reply = shadowOf(manager).allNotifications.single().actions.first { it.remoteInputs?.isNotEmpty() == true }

        val input = Intent()
        // addResultsToIntent puts the reply text under the input's result key, and the
        // PendingIntent is sent with this intent as its fill-in.
        RemoteInput.addResultsToIntent(reply.remoteInputs, input, Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "Gleich da") })
        reply.actionIntent.send(app.context, 0, input)
        app.waitUntil("the reply frame") { bernd.framesOf("message").isNotEmpty() }
        val payload = bernd.framesOf("message").single().getJSONObject("payload")
        assertEquals("Gleich da", bernd.decrypt(payload.getString("content_blob")))
        // Answering marked Bernd's message read.
        app.waitUntil("the message read") { row("m5")!!.isRead }
    }

    @Test
    fun withTheAppsNotificationsOffASocketMessageIsNotAnnounced() {
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.awaitSignedIn()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") && bernd.connected }
        // The switch is set through the view model, and the wait confirms the preference flow
        // applied it before the message is sent.
        runBlocking { app.viewModel.setNotificationsEnabled(false) }
        app.waitUntil("the switch applied") { !app.viewModel.userPrefs.value.notificationsEnabled }
        bernd.send("message", JSONObject().put("message_id", "m5").put("media_type", "text").put("content_blob", bernd.encrypt("Kommst du?")))
        // The delivered receipt shows the message was processed, so the absence of a notification
        // afterwards is meaningful.
        app.waitUntil("the delivered receipt") { bernd.framesOf("delivered").any { it.getJSONObject("payload").optString("message_id") == "m5" } }
        assertFalse(row("m5")!!.isDeliveredAsNotification)
        assertTrue(shadowOf(app.context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun voiceMessageFromTheSocketIsPlayedFromItsNotification() {
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.awaitSignedIn()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") && bernd.connected }
        // A voice message with a relative media URL and an empty content blob.
        bernd.send("message", JSONObject().put("message_id", "m6").put("media_type", "audio").put("media_url", "/uploads/v6.m4a").put("content_blob", ""))
        val manager = app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.waitUntil("the notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        // "Abspielen" starts the car's voice playback with the message's address, as on a pushed notification.
        shadowOf(manager).allNotifications.single().actions.first { it.title == "Abspielen" }.actionIntent.send()
        // Started services are drained in order until the voice playback service appears; first
        // throws if the sequence ends without it.
        val started = generateSequence { shadowOf(app.context as Application).nextStartedService }.first { it.component?.className == CarVoicePlaybackService::class.java.name }
        // Only the ending is checked, since the stored address may be prefixed with a server base.
        assertTrue(started.getStringExtra("media_url")!!.endsWith("/uploads/v6.m4a"))
    }

    /** The stored poll, once the chat screen (whose effects store it) has been idled. */
    private fun storedPoll() = run {
        // Idling first lets the screen's effects store the poll; the non-null assertion fails
        // while it is not yet stored.
        app.compose.waitForIdle()
        runBlocking { app.viewModel.pollDao.getPollById("p1")!! }
    }

    @Test
    fun pollIsPostedIntoTheChatAndVotedOn() {
        // Someone voted "Berg" already; the own vote adds one to "See".
        var votes = "[1,0]"
        // Held as JSON text, so "null" goes into the answer below as a JSON null.
        var myVote = "null"
        app.answer("/api/polls", """{"id":"p1","question":"Wohin?","options":["Berg","See"],"results":[0,0],"created_by":"u1","receiver_id":"u2"}""")
        // The body is built from the current vars on each request, so loads after the vote see
        // [1,1] and user vote 1.
        app.answer("/api/polls/p1") {
            MockResponse().setBody("""{"id":"p1","question":"Wohin?","options":["Berg","See"],"results":$votes,"created_by":"u1","receiver_id":"u2","user_vote":$myVote}""")
        }
        // The vote handler updates both vars and answers with an empty body.
        app.answer("/api/polls/p1/vote") { votes = "[1,1]"; myVote = "1"; MockResponse().setBody("") }
        openBerndsChat()

        runBlocking { app.viewModel.createPoll("Wohin?", listOf("Berg", "See"), "u2", false) }
        val created = JSONObject(app.sent("POST /api/polls").single().body.readUtf8())
        // The created poll names the peer as receiver and has both options.
        assertEquals("u2" to 2, created.getString("receiver_id") to created.getJSONArray("options").length())
        // Bernd gets the poll as an encrypted chat message that names it.
        app.waitUntil("the poll message") { bernd.framesOf("message").isNotEmpty() }
        val payload = bernd.framesOf("message").single().getJSONObject("payload")
        assertEquals("poll", payload.getString("media_type"))
        assertEquals("p1", JSONObject(bernd.decrypt(payload.getString("content_blob"))!!).getString("poll_id"))

        app.waitUntil("the poll in the chat") { shows("Wohin?") && shows("See") }
        // The chat's own load of the poll (resumed by the chat's frames) is stored before the vote, so it cannot land after it.
        app.waitUntil("the poll loaded") { storedPoll().resultsJson == "[1,0]" }
        // "See" is the second option, so the vote must carry index 1.
        app.compose.onNodeWithText("See").performClick()
        app.waitUntil("the vote") { app.sent("POST /api/polls/p1/vote").isNotEmpty() }
        assertEquals(1, JSONObject(app.sent("POST /api/polls/p1/vote").single().body.readUtf8()).getInt("option_index"))
        // The screen marks the own vote with a check before the option text.
        app.waitUntil("the own vote marked") { shows("✓ See") }
        app.waitUntil("the own vote stored") { storedPoll().userVote == 1 }
    }

    @Test
    fun chatMenuSetsTheWallpaperAndSendsALumis() {
        openBerndsChat()
        // Backgrounds are kept per chat id in this preferences file.
        val backgrounds = app.context.getSharedPreferences("chat_backgrounds", Context.MODE_PRIVATE)
        // A three-byte file stands in as the picked picture; its bytes are compared after the
        // copy.
        val picture = File(app.context.cacheDir, "wand.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        app.compose.onNodeWithText("Chat-Hintergrund wählen").performClick()
        val activity = shadowOf(app.compose.activity)
        // The menu entry launches a content picker for a result; the result is delivered with the
        // file's Uri.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The picture is copied into the app, so the chat keeps it when the gallery entry goes.
        // The copy runs in the screen's scope, which goes on while the screen is idled.
        app.waitUntil("the chat's background") { app.compose.waitForIdle(); backgrounds.getString("u2", null) != null }
        val stored = File(Uri.parse(backgrounds.getString("u2", null)).path!!)
        // The stored file must differ from the picked one yet hold the same bytes, so it is a
        // copy.
        assertTrue(stored != picture && stored.readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        app.compose.onNodeWithText("Hintergrund zurücksetzen").performClick()
        // Resetting removes the chat's key from the preferences.
        app.waitUntil("the background reset") { app.compose.waitForIdle(); backgrounds.getString("u2", null) == null }

        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        app.compose.onNodeWithText("LUMIS").performClick()
        app.compose.onNodeWithText("Schnee").performClick()
        app.waitUntil("the lumis frame") { bernd.framesOf("lumis").isNotEmpty() }
        // The label chosen in the menu maps to the SNOW value sent in the frame.
        assertEquals("SNOW", bernd.framesOf("lumis").single().getJSONObject("payload").getString("lumis_type"))
        app.waitUntil("the notice in the chat") { shows("Lumis gesendet") }
        // Bernd's Lumis plays over Anna's chat.
        bernd.send("lumis", JSONObject().put("lumis_type", "LOVE"))
        // The peer's frame sets the view model's global value, checked by its name.
        app.waitUntil("Bernd's lumis") { app.viewModel.globalLumis.value.name == "LOVE" }
    }

    @Test
    fun selectedMessageIsForwardedAsANewEncryptedMessage() {
        openBerndsChat()
        // A long click selects the message and shows the forward action.
        app.compose.onNodeWithText("Wie war die Wanderung?").performTouchInput { longClick() }
        app.compose.onNodeWithContentDescription("Weiterleiten").performClick()
        app.compose.onNodeWithText("Weiterleiten an").assertExists()
        // The peer's name appears more than once on screen; the last node is the one in the target
        // list.
        app.compose.onAllNodesWithText("Bernd").onLast().performClick()
        app.waitUntil("the forwarded message") { bernd.framesOf("message").isNotEmpty() }
        val payload = bernd.framesOf("message").single().getJSONObject("payload")
        assertEquals("Wie war die Wanderung?", bernd.decrypt(payload.getString("content_blob")))
        // It is a message of Anna's own, not the original's server id.
        assertTrue(payload.optString("message_id").isEmpty())
    }

    @Test
    fun screenshotNoticeArrivesAndWithNoticesOffTheChatForbidsScreenshots() {
        openBerndsChat()
        // Reads the FLAG_SECURE bit from the activity window's current flags.
        val secure = { (app.compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0 }
        assertEquals(false, secure())
        bernd.send("screenshot")
        app.waitUntil("the notice of Bernd's screenshot") { shows("Screenshot erstellt") }

        // With notices off, the flag is expected to be set while the chat is shown and cleared
        // after going back.
        runBlocking { app.viewModel.prefsRepository.setScreenshotNoticesEnabled(false) }
        app.waitUntil("screenshots forbidden in the chat") { app.compose.waitForIdle(); secure() }
        app.compose.onNodeWithContentDescription("Zurück").performClick()
        app.waitUntil("allowed again outside it") { app.compose.waitForIdle(); !secure() }
    }
}
