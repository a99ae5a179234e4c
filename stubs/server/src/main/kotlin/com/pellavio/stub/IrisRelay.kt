// Stand-in for the Iris push relay (/iris/connect/{token}): an app that registered an Iris token
// (POST push/iris-tokens) keeps this WebSocket open and gets the server's pushes for its user while
// the user has no chat WebSocket open, as {"type":"push","push_id":…,"data":{…}} frames. The app
// acknowledges each with "ack:<push_id>"; what is not acknowledged is sent again on its next
// connection. "ping" is answered with "pong"; an unknown token is closed with 4001.
package com.pellavio.stub

import io.ktor.websocket.CloseReason
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap

class IrisRelay(private val state: State) {
    private val sessions = ConcurrentHashMap<String, MutableSet<DefaultWebSocketSession>>()
    /** Per token: the frames sent but not yet acknowledged, by push id. */
    private val pending = ConcurrentHashMap<String, MutableMap<String, String>>()

    /** Serves one relay connection of [token] until it closes. */
    suspend fun serve(token: String, session: DefaultWebSocketSession) {
        if (synchronized(state) { state.irisTokens.first { it["token"] == token } } == null) {
            session.close(CloseReason(4001, "Token unbekannt"))
            return
        }
        sessions.getOrPut(token) { ConcurrentHashMap.newKeySet() }.add(session)
        state.log("Iris verbunden: ${token.take(8)}…")
        try {
            unacked(token).forEach { session.send(Frame.Text(it)) }
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val text = frame.readText().trim()
                when {
                    text == "ping" -> session.send(Frame.Text("pong"))
                    text.startsWith("ack:") -> synchronized(pending) { pending[token]?.remove(text.removePrefix("ack:")) }
                }
            }
        } finally {
            sessions[token]?.remove(session)
        }
    }

    /** Sends [message] (a WebSocket event: type, sender_id, payload) as a push to every Iris token of [userId]. */
    suspend fun push(userId: String, message: Map<String, Any?>) {
        val tokens = synchronized(state) { state.irisTokens.filter { it["user_id"] == userId }.mapNotNull { it.str("token") } }
        if (tokens.isEmpty()) return
        // Push data is flat strings, as with FCM: the event's type and sender plus its payload's fields.
        val data = linkedMapOf<String, String>()
        (message["payload"] as? Map<*, *>)?.forEach { (k, v) -> if (v != null) data[k.toString()] = if (v is String) v else gson.toJson(v) }
        data["type"] = message["type"].toString()
        (message["sender_id"] as? String)?.let { data["sender_id"] = it }
        val pushId = newId()
        val frame = gson.toJson(linkedMapOf("type" to "push", "push_id" to pushId, "data" to data))
        for (token in tokens) {
            synchronized(pending) { pending.getOrPut(token) { LinkedHashMap() }[pushId] = frame }
            sessions[token]?.forEach { s -> runCatching { s.send(Frame.Text(frame)) } }
        }
    }

    private fun unacked(token: String): List<String> = synchronized(pending) { pending[token]?.values?.toList().orEmpty() }
}
