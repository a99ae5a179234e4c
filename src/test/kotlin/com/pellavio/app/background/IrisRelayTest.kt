/*
 * A MockWebServer acts as the relay. Its dispatcher upgrades the connect path to a WebSocket,
 * keeps every frame the app sends in received and answers "ping" with "pong". Any other request,
 * such as the delivery report, gets a 200 and its path goes into notified. IrisConnection reaches
 * the server through the "iris.relay" system property, which must be set before ensureConnected.
 * The relay socket is only captured in onOpen, so the test waits for it before it sends anything.
 */
package com.pellavio.app.background

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.pellavio.app.PushPayloadHandler
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.push.IrisConnection
import com.pellavio.app.push.PushProvider
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Provider

/**
 * The Iris relay (set by the run's "iris.relay" property) hands its pushes to [PushPayloadHandler]: each
 * push is acknowledged, a resent one is acknowledged again but shown once, and a ping is answered.
 */
@RunWith(RobolectricTestRunner::class)
class IrisRelayTest {
    private val server = MockWebServer()
    private val g = TestGraph(server)
    /**
     * Written on MockWebServer's threads while the test thread polls it, hence the copy-on-write
     * lists.
     */
    private val received = CopyOnWriteArrayList<String>()
    private val notified = CopyOnWriteArrayList<String>()
    @Volatile private var relay: WebSocket? = null
    @Volatile private var closed = false

    @After
    fun tearDown() {
        // The relay address is a JVM-wide system property; clearing it keeps this server's address
        // from reaching other tests run in the same process.
        System.clearProperty("iris.relay")
        g.db.close()
        server.shutdown()
    }

    /**
     * Polls check every 20 ms. The assert sits inside the loop, so once SignedInApp.WAIT_MS have
     * passed the test fails with a message that names what.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + SignedInApp.WAIT_MS
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    @Test
    fun pushOverTheRelayBecomesANotificationOnce() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // The path includes the query, so the app must connect with token "iris-tok" and
                // ask for acks with ack=1; any other form falls through to the plain 200 branch.
                request.path!!.startsWith("/iris/connect/iris-tok?ack=1") -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { relay = webSocket }
                    // Answering the app's close completes the close handshake; closed is what the
                    // last wait checks.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); closed = true }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        received += text
                        if (text == "ping") webSocket.send("pong")
                    }
                })
                else -> MockResponse().setResponseCode(200).also { notified += request.path!! }
            }
        }
        System.setProperty("iris.relay", "ws://${server.hostName}:${server.port}")
        g.tokenManager.saveToken("tok", "me")
        runBlocking {
            g.db.userDao().insertUser(UserEntity(userId = "me", fakeNumber = "100"))
            g.db.contactDao().insertContact(ContactEntity(userId = "alice", fakeNumber = "200", username = "Alice"))
        }
        val handler = PushPayloadHandler(
            g.context, g.api, g.notificationHelper, g.tokenManager, g.db.contactDao(), g.db.groupDao(),
            g.db.groupSenderKeyDao(), g.db.messageDao(), g.prefsRepository, g.db.userDao(),
        )
        // The PushProvider supplier throws, so any attempt to re-register a push provider during
        // this run fails the test.
        val connection = IrisConnection(g.context, OkHttpClient(), handler, g.tokenManager, Provider<PushProvider> { error("no re-registration expected") })

        connection.ensureConnected("iris-tok")
        waitUntil("the relay connection") { relay != null && connection.isConnected }
        // push_id "p1" is what the ack must name ("ack:p1"). The data object is what the handler
        // processes, and its message_id "m1" gives the delivery report path.
        val push = """{"type":"push","push_id":"p1","data":{"type":"message","sender_id":"alice","message_id":"m1"},"body":"Hallo"}"""
        relay!!.send(push)
        val nm = g.context.getSystemService(NotificationManager::class.java)!!
        waitUntil("the notification") { shadowOf(nm).allNotifications.isNotEmpty() }
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shadowOf(nm).allNotifications.single())!!
        assertEquals(listOf("Alice" to "Hallo"), style.messages.map { it.person?.name to it.text })

        // Waiting for the delivery report first ensures the first push has been fully handled
        // before the copy arrives.
        waitUntil("the delivery report") { notified.isNotEmpty() }
        // The relay resends what it holds no ack for: acknowledged again, not shown again.
        relay!!.send(push)
        // Two "ack:p1" frames mean the resent copy was acknowledged as well.
        waitUntil("the second ack") { received.count { it == "ack:p1" } == 2 }
        connection.ping()
        // The relay answers "ping" with "pong" in its onMessage.
        waitUntil("the pong") { "ping" in received }
        // Still one notification holding one message, and only one delivery report for m1: the
        // resend showed nothing.
        val shown = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shadowOf(nm).allNotifications.single())!!
        assertEquals(1, shown.messages.size)
        assertEquals(listOf("/messages/m1/notified"), notified)
        connection.disconnect()
        // closed only turns true in the relay's onClosing, so disconnect has to send a close
        // frame.
        waitUntil("the relay closed") { closed }
    }
}
