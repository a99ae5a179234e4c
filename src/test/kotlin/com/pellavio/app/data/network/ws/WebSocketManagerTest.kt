/*
 * Runs WebSocketManager against a MockWebServer that upgrades each handshake to a WebSocket. The
 * tests check the handshake URL and header, how incoming frames become WebSocketMessage values,
 * how outgoing messages are JSON-encoded, the reconnect after a server close, and the static URL
 * builder. Server-side sockets and received texts land in blocking queues that OkHttp's threads
 * fill. The client's incoming flow is collected on an IO scope into another queue. Every wait is
 * bounded by SignedInApp.WAIT_MS, so a missing frame fails the test instead of hanging it.
 */
package com.pellavio.app.data.network.ws

import com.google.gson.JsonParser
import com.pellavio.app.data.network.WebSocketManager
import com.pellavio.app.data.network.WebSocketMessage
import com.pellavio.app.testing.SignedInApp
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebSocketManagerTest {
    private val server = MockWebServer()
    /**
     * onOpen adds one socket for each accepted upgrade, so each poll here stands for one
     * successful connection.
     */
    private val serverSockets = LinkedBlockingQueue<WebSocket>()
    private val serverReceived = LinkedBlockingQueue<String>()
    /**
     * The scope collects the manager's flow off the test thread; tearDown cancels it so the
     * collector does not outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Each queued upgrade answers exactly one handshake, which is why the test queues two: one for
     * the first connect and one for the reconnect.
     */
    private fun upgrade() = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { serverSockets.put(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) { serverReceived.put(text) }
        // Answering the close completes the closing handshake on the server side.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    })

    @After
    fun tearDown() {
        // The collector is cancelled before the server goes down.
        scope.cancel()
        server.shutdown()
    }

    /**
     * Checks the condition every 20 ms; once WAIT_MS has passed, check throws
     * IllegalStateException("timed out").
     */
    private fun awaitTrue(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + SignedInApp.WAIT_MS
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun connectsToHomeServerParsesMessagesSendsJsonAndReconnects() {
        server.enqueue(upgrade())
        server.enqueue(upgrade())
        // The token contains a space so that its URL encoding can be checked in the handshake
        // path.
        val manager = WebSocketManager(OkHttpClient(), { "tok 1" })
        val incoming = LinkedBlockingQueue<WebSocketMessage>()
        scope.launch {
            manager.incomingMessages.collect(object : FlowCollector<WebSocketMessage> {
                override suspend fun emit(value: WebSocketMessage) = incoming.put(value)
            })
        }
        // The URL is padded with spaces, and the handshake is still expected to reach the server,
        // so the home server URL is trimmed.
        manager.setHomeServerUrl(" ${server.url("/")} ")
        manager.connect("u/1")
        awaitTrue { manager.isConnected() }

        // ws:// for an http home server; user id and token are encoded, the token also goes as header.
        val handshake = server.takeRequest()
        // The slash in the user id becomes %2F and the space in the token becomes %20.
        assertEquals("/ws/u%2F1?token=tok%201", handshake.path)
        assertEquals("Bearer tok 1", handshake.getHeader("Authorization"))

        val peer = serverSockets.poll(SignedInApp.WAIT_MS, TimeUnit.MILLISECONDS)!!
        // Payload numbers come back as Double (12.5 and 3.0), as Gson reads untyped JSON numbers.
        peer.send("""{"type":"tnd_angle","sender_id":"p1","receiver_id":"u/1","payload":{"angle":12.5,"n":3}}""")
        // "pong" is not JSON, so it produces no message, and the next poll gets game_ready.
        peer.send("pong")
        peer.send("""{"type":"game_ready","sender_id":"p1","level":2}""")
        val first = incoming.poll(SignedInApp.WAIT_MS, TimeUnit.MILLISECONDS)!!
        assertEquals(WebSocketMessage("tnd_angle", "p1", "u/1", mapOf("angle" to 12.5, "n" to 3.0)), first)
        // Non-JSON is skipped; without a payload object the remaining fields form the payload.
        val second = incoming.poll(SignedInApp.WAIT_MS, TimeUnit.MILLISECONDS)!!
        assertEquals("game_ready", second.type)
        assertEquals(mapOf("level" to 2.0), second.payload)

        // sendMessage returns true once the frame has been handed to the open socket.
        assertTrue(manager.sendMessage("typing", "p1", mapOf("group_id" to "g", "n" to 2)))
        val sent = JsonParser.parseString(serverReceived.poll(SignedInApp.WAIT_MS, TimeUnit.MILLISECONDS)).asJsonObject
        assertEquals("typing", sent["type"].asString)
        assertEquals("p1", sent["receiver_id"].asString)
        assertEquals("g", sent["payload"].asJsonObject["group_id"].asString)
        // The Int 2 that was sent reads back as 2 from the JSON payload.
        assertEquals(2, sent["payload"].asJsonObject["n"].asInt)

        // A close from the server is followed by a reconnect; disconnect ends it for good.
        peer.close(1001, "restart")
        // The client must first see the close, then the second queued upgrade opens a new server
        // socket.
        awaitTrue { !manager.isConnected() }
        assertNotNull(serverSockets.poll(SignedInApp.WAIT_MS, TimeUnit.MILLISECONDS))
        awaitTrue { manager.isConnected() }
        // There are exactly two handshakes: the first connect and one reconnect.
        assertEquals(2, server.requestCount)
        manager.disconnect()
        assertFalse(manager.isConnected())
        // After disconnect, sending fails with false and no reconnect follows.
        assertFalse(manager.sendRaw(mapOf("type" to "ping")))
    }

    @Test
    fun secureSchemeForHttpsServersAndNoConnectionWithoutToken() {
        // A home server given without a scheme gets wss, and its base path is kept before /ws.
        assertEquals("wss://home.example/base/ws/u1?token=t", WebSocketManager.webSocketUrl("home.example/base", "u1", "t"))
        // With no home server, the URL falls back to the default host.
        assertEquals("wss://chat.example/ws/u1?token=t", WebSocketManager.webSocketUrl(null, "u1", "t"))
        // An explicit ws scheme is kept and the trailing slash is not doubled.
        assertEquals("ws://10.0.0.2:8000/ws/u1?token=t", WebSocketManager.webSocketUrl("ws://10.0.0.2:8000/", "u1", "t"))

        // The token provider returns null, so connect is expected to open nothing.
        val manager = WebSocketManager(OkHttpClient(), { null })
        manager.setHomeServerUrl(server.url("/").toString())
        manager.connect("u1")
        // A fixed sleep is used because the test asserts that a request never arrives, which
        // cannot be polled for.
        Thread.sleep(300)
        assertEquals(0, server.requestCount)
        assertFalse(manager.sendMessage("typing", "p1", emptyMap()))
    }
}
