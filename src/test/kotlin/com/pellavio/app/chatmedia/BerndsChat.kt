package com.pellavio.app.chatmedia

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Anna's contact Bernd (u2) on the test server: his public key in the contact list and the chat
 * socket, whose frames from the app are recorded. Set up in the test class's field initializer.
 */
class BerndsChat(private val app: SignedInApp) {
    val frames = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var socket: WebSocket? = null

    init {
        val bernd = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val key = Base64.getEncoder().encodeToString(bernd.public.encoded)
        app.answer("/api/contacts", """[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd","partner_public_key":"$key"}]""")
        app.answer("/ws/u1") {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { socket = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
            })
        }
    }

    /** The payloads of the chat messages the app sent over the socket. */
    fun sentMessages() = frames.filter { it.optString("type") == "message" }.map { it.getJSONObject("payload") }

    fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) {
        app.waitUntil("\"$text\" on screen") { shows(text) }
        app.compose.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }

    /** From the contact list into Bernd's chat, once the socket is up. */
    fun open() {
        app.awaitContactList()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") && socket != null }
        click("Bernd")
        app.waitUntil("the chat screen") { app.compose.onAllNodes(hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isNotEmpty() }
    }
}
