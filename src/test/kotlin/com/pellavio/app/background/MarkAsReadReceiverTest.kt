/*
 * Tests the two notification-action receivers against a WebSocket served by MockWebServer.
 * alicesChat signs in as "me", stores two unread messages from alice and one sent by "me", and
 * enqueues a socket upgrade that puts every client text frame into frames. Each test sets the
 * receiver's socket manager and DAOs by hand, calls it directly and then reads the sent frames in
 * order. A timeout on each read keeps a missing frame from hanging the test.
 */
package com.pellavio.app.background

import com.pellavio.app.MarkAsReadReceiver
import com.pellavio.app.MessageReplyReceiver
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.WebSocketManager
import com.pellavio.app.testing.SignedInApp
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkAsReadReceiverTest {
    private val server = MockWebServer()
    private val g = TestGraph(server)

    @After
    fun tearDown() {
        g.db.close()
        server.shutdown()
    }

    /**
     * Blocking queue so the test thread can wait in poll until the server thread has added a
     * frame.
     */
    private val frames = LinkedBlockingQueue<String>()

    /** Alice's two unread messages and one of the own, with the socket's frames in [frames]. */
    private suspend fun alicesChat(): WebSocketManager {
        // The upgrade is enqueued before any connection is opened, so the socket the receiver
        // opens gets this listener.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
            // Echoing the close lets the client's disconnect finish.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        }))
        g.tokenManager.saveToken("tok", "me")
        val ws = WebSocketManager(OkHttpClient(), g.tokenManager).apply { setHomeServerUrl(server.url("/").toString()) }
        val dao = g.db.messageDao()
        g.db.userDao().insertUser(UserEntity(userId = "me", fakeNumber = "100"))
        g.db.contactDao().insertContact(ContactEntity(userId = "alice", fakeNumber = "200"))
        dao.insertMessage(MessageEntity(messageId = "m1", chatId = "alice", senderId = "alice", receiverId = "me", content = "a", timestamp = 1))
        dao.insertMessage(MessageEntity(messageId = "m2", chatId = "alice", senderId = "alice", receiverId = "me", content = "b", timestamp = 2))
        // m3 is sent by "me", so it is not among alice's unread messages and gets no receipt.
        dao.insertMessage(MessageEntity(messageId = "m3", chatId = "alice", senderId = "me", receiverId = "alice", content = "c", timestamp = 3))
        return ws
    }

    @Test
    fun marksChatReadAndSendsReceiptsOverATemporaryConnection() = runBlocking {
        val ws = alicesChat()
        val dao = g.db.messageDao()
        val receiver = MarkAsReadReceiver().apply {
            webSocketManager = ws; messageDao = dao; userDao = g.db.userDao()
            contactDao = g.db.contactDao(); groupDao = g.db.groupDao()
        }
        receiver.markRead("alice", isGroupHint = false)

        assertTrue(dao.getUnreadMessagesFrom("alice", "me").isEmpty())
        // Three frames: one receipt each for m1 and m2, then one without a message_id for the
        // whole chat. poll returns null on timeout, and !! then fails the test.
        val sent = List(3) { JSONObject(frames.poll(SignedInApp.WAIT_MS, TimeUnit.MILLISECONDS)!!) }
        assertTrue(sent.all { it.getString("type") == "read_receipt" && it.getString("receiver_id") == "alice" })
        // optString gives "" for a missing key; ifEmpty turns that into null, so the chat-level
        // receipt compares as null.
        assertEquals(listOf("m1", "m2", null), sent.map { it.getJSONObject("payload").optString("message_id").ifEmpty { null } })
        assertEquals("alice", sent.last().getJSONObject("payload").getString("chat_partner"))
        // In the background the connection opened for this is closed again.
        assertTrue(!ws.isConnected())
    }

    @Test
    fun aReplyFromTheNotificationReportsTheChatReadToo() = runBlocking {
        val ws = alicesChat()
        val receiver = MessageReplyReceiver().apply { webSocketManager = ws; messageDao = g.db.messageDao(); userDao = g.db.userDao() }
        assertTrue(receiver.sendReply("alice", "Bis gleich"))
        // Four frames, in order: three read receipts and then the reply itself as "message". The
        // chat is reported read before the reply goes out.
        val sent = List(4) { JSONObject(frames.poll(SignedInApp.WAIT_MS, TimeUnit.MILLISECONDS)!!) }
        assertEquals(listOf("read_receipt", "read_receipt", "read_receipt", "message"), sent.map { it.getString("type") })
        assertEquals("m1", sent.first().getJSONObject("payload").getString("message_id"))
    }
}
