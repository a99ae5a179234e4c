package com.pellavio.app.games

import com.pellavio.app.testing.SignedInApp
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The server's game relay on the app's socket, the test standing in for the partner Bob (u2):
 * records what the app sends and relays Bob's frames to it. Set up in a field initializer.
 */
class GameRelay(private val app: SignedInApp) {
    val relayed = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var relay: WebSocket? = null

    init {
        app.answer("/ws/u1") {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { relay = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { relayed += JSONObject(text) }
            })
        }
    }

    val connected get() = relay != null

    fun fromBob(type: String, payload: String = "{}") =
        relay!!.send("""{"type":"$type","sender_id":"u2","receiver_id":"u1","payload":$payload}""")

    /** Waits for the app to send a frame of [type]; the last one. */
    fun await(type: String): JSONObject {
        app.waitUntil(type) { relayed.any { it.getString("type") == type } }
        return relayed.last { it.getString("type") == type }
    }
}
