// Tests of the stand-in's Iris push relay: pushes to a user without a chat connection reach the
// user's relay connection, and what the app did not acknowledge comes again on its next connection.
package com.pellavio.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IrisRelayTest {
    private val server = StubServer(Options(port = 0, printCodes = false)).start()
    private val client = OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build()

    @After
    fun stop() = server.stop()

    /** Opens the relay for [token]; answers the socket, its text frames and its close code (or -1 on failure). */
    private fun relay(token: String): Triple<WebSocket, LinkedBlockingQueue<String>, LinkedBlockingQueue<Int>> {
        val inbox = LinkedBlockingQueue<String>()
        val closed = LinkedBlockingQueue<Int>()
        val url = server.baseUrl.replace("http://", "ws://") + "iris/connect/$token?ack=1"
        val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { inbox += text }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closed += code }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closed += -1 }
        })
        return Triple(ws, inbox, closed)
    }

    private fun LinkedBlockingQueue<String>.nextPush(): JsonObject =
        JsonParser.parseString(poll(5, TimeUnit.SECONDS) ?: throw AssertionError("kein Push")).asJsonObject

    @Test
    fun pushesReachTheRelayUntilAcknowledged() {
        synchronized(server.state) { server.state.irisTokens.add("user_id" to "u1", "token" to "iris-1", "package_name" to "app") }
        assertEquals(4001, relay("unbekannt").third.poll(5, TimeUnit.SECONDS))

        val (ws, inbox, _) = relay("iris-1")
        ws.send("ping")
        assertEquals("pong", inbox.poll(5, TimeUnit.SECONDS))
        runBlocking { server.hub.push(listOf("u1" to mapOf("type" to "message", "sender_id" to "u2", "payload" to mapOf("message_id" to "m1", "content_blob" to "x")))) }
        val push = inbox.nextPush()
        assertEquals("push", push.s("type"))
        val data = push.getAsJsonObject("data")
        assertEquals(listOf("message", "u2", "m1"), listOf(data.s("type"), data.s("sender_id"), data.s("message_id")))
        ws.close(1000, null)

        // Not acknowledged: sent again on the next connection; once acknowledged, not again.
        val (again, inbox2, _) = relay("iris-1")
        assertEquals(push.s("push_id"), inbox2.nextPush().s("push_id"))
        again.send("ack:${push.s("push_id")}")
        again.send("ping")
        assertEquals("pong", inbox2.poll(5, TimeUnit.SECONDS))
        again.close(1000, null)
        val (_, inbox3, _) = relay("iris-1")
        assertNull(inbox3.poll(500, TimeUnit.MILLISECONDS))
    }
}
