package com.pellavio.app.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.data.webrtc.WebRTCDataChannelManager
import com.pellavio.app.data.webrtc.WebRTCDataChannelManager.P2PState
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Direct chat between Anna's app and Bernd's device over a WebRTC data channel (on the loopback
 * engine), set up through the chat socket once "P2P über Internet" is on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class P2pChatTest {
    @get:Rule
    val app = SignedInApp()
    private val bernd = ChatPeer(app)

    init {
        app.answer("/api/chats/u2/messages", "[]")
        // A planned message of another chat: its arrival marks the end of the chat's loads.
        app.answer("/api/messages/scheduled", """[{"id":"s1","chat_id":"u3","content":"x","scheduled_at":"2026-12-24T08:00:00Z"}]""")
        app.answer("/api/turn/credentials", """{"username":"t1","password":"geheim"}""")
    }

    /** Bernd's device: its signals go to Anna through the server's socket. */
    private val berndsChannel = WebRTCDataChannelManager(app.context, object : WebRTCDataChannelManager.SignalingCallback {
        override fun onLocalSdpReady(peerId: String, type: String, sdp: String) =
            bernd.send("webrtc_dc_$type", JSONObject().put("sdp", sdp).put("type", type))
        override fun onIceCandidateReady(peerId: String, sdpMid: String, sdpMLineIndex: Int, candidate: String) =
            bernd.send("webrtc_dc_ice", JSONObject().put("sdp_mid", sdpMid).put("sdp_m_line_index", sdpMLineIndex).put("candidate", candidate))
    })
    private var relayed = 0

    /** Hands Anna's signals, which the server relays, to Bernd's device. */
    private fun relayToBernd() {
        while (relayed < bernd.frames.size) {
            val frame = bernd.frames[relayed++]
            val p = frame.optJSONObject("payload") ?: continue
            when (frame.getString("type")) {
                "webrtc_dc_offer" -> berndsChannel.handleRemoteOffer("u1", p.getString("sdp"), "", "")
                "webrtc_dc_ice" -> berndsChannel.addRemoteIceCandidate("u1", p.getString("sdp_mid"), p.getInt("sdp_m_line_index"), p.getString("candidate"))
            }
        }
    }

    private fun shows(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun openBerndsChat() {
        app.compose.onNodeWithText("Bernd").performClick()
        app.waitUntil("the chat screen") { app.compose.onAllNodes(hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isNotEmpty() }
        // The chat's loads run in its scope, which goes on as frames pass; the direct connection
        // is tried right after them.
        app.waitUntil("the chat's loads") { app.compose.mainClock.advanceTimeByFrame(); app.viewModel.scheduledMessages.value.isNotEmpty() }
    }

    /** P2P on (what the contact list menu's "P2P über Internet" entry does), then Bernd's chat opens the channel. */
    private fun openLink() {
        app.viewModel.setP2pInternetEnabled(true)
        app.waitUntil("P2P on") { app.viewModel.userPrefs.value.p2pInternetEnabled }
        openBerndsChat()
        app.waitUntil("the channel open on both sides") {
            app.compose.mainClock.advanceTimeByFrame()
            relayToBernd()
            app.viewModel.webRTCDataChannelManager.peerStates.value["u2"] == P2PState.CONNECTED &&
                berndsChannel.peerStates.value["u1"] == P2PState.CONNECTED
        }
    }

    @Test
    fun withP2pOnTheChatRunsOverTheDataChannel() {
        app.awaitContactList()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") > 0 && bernd.connected }
        // Off (the default), the chat opens without a direct connection.
        openBerndsChat()
        app.compose.onNodeWithContentDescription("Zurück").performClick()
        app.waitUntil("the contact list") { app.compose.onAllNodes(hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isEmpty() }
        openLink()
        assertEquals(1, app.sent("GET /api/turn/credentials").size)
        // Bernd opens the chat too: his device keeps the open link.
        berndsChannel.connectToPeer("u1", "", "")
        assertEquals(P2PState.CONNECTED, berndsChannel.peerStates.value["u1"])
        app.waitUntil("the P2P badge") { shows("P2P") == 1 }

        // Bernd's direct message arrives; the server's later copy of it adds nothing.
        assertTrue(berndsChannel.sendMessage("u1", """{"cmid":"p-1","content":"Direkt von Bernd"}"""))
        app.waitUntil("Bernd's direct message") { shows("Direkt von Bernd") == 1 }
        assertTrue(runBlocking { app.viewModel.messageDao.getMessageByClientId("p-1") }!!.isP2pDelivered)
        bernd.send("message", JSONObject().put("message_id", "m7").put("client_message_id", "p-1").put("media_type", "text").put("content_blob", bernd.encrypt("Direkt von Bernd")))
        app.waitUntil("the server copy taken as the same message") { runBlocking { app.viewModel.messageDao.getMessageById("m7") } != null }
        assertEquals(1, shows("Direkt von Bernd"))

        // Anna's message goes straight to Bernd's device as well as through the server.
        val received = CopyOnWriteArrayList<WebRTCDataChannelManager.IncomingMessage>()
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { berndsChannel.incomingMessages.collect { received += it } }
        app.compose.onNode(hasSetTextAction()).performTextInput("Hallo direkt")
        app.compose.onNodeWithContentDescription("Senden").performClick()
        app.waitUntil("the direct copy and the server copy") { received.isNotEmpty() && bernd.framesOf("message").isNotEmpty() }
        scope.cancel()
        val direct = JSONObject(received.single().content)
        assertEquals("Hallo direkt", direct.getString("content"))
        assertEquals(bernd.framesOf("message").single().getJSONObject("payload").getString("client_message_id"), direct.getString("cmid"))
    }

    @Test
    fun aMessageWhoseServerCopyCameFirstCountsAsDeliveredOverTheLink() {
        app.awaitContactList()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") > 0 && bernd.connected }
        openLink()
        bernd.send("message", JSONObject().put("message_id", "m8").put("client_message_id", "p-2").put("media_type", "text").put("content_blob", bernd.encrypt("Zweimal")))
        app.waitUntil("the server copy") { runBlocking { app.viewModel.messageDao.getMessageById("m8") } != null }
        assertTrue(berndsChannel.sendMessage("u1", """{"cmid":"p-2","content":"Zweimal"}"""))
        app.waitUntil("the link's copy marks it") { runBlocking { app.viewModel.messageDao.getMessageById("m8") }!!.isP2pDelivered }
    }
}
