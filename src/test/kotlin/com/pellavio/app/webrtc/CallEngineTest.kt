/*
 * Exercises the call layer without a device: two WebRtcClient objects wired back to back through
 * their signalling callbacks, two WebRTCDataChannelManager objects relaying offers, answers and
 * candidates to each other, a WhipPublisher against a MockWebServer, and IncomingCallStore's
 * ringing window. The peer tests declare the partner lateinit, because each callback refers to an
 * object that exists only once both are built. States and messages are awaited with first() inside
 * withTimeout, so a missing state fails after five seconds.
 */
package com.pellavio.app.webrtc

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.IncomingCallStore
import com.pellavio.app.data.webrtc.RtcEngine
import com.pellavio.app.data.webrtc.WebRTCDataChannelManager
import com.pellavio.app.data.webrtc.WebRTCDataChannelManager.P2PState
import com.pellavio.app.data.webrtc.WebRtcClient
import com.pellavio.app.data.webrtc.WebRtcClient.CallState
import com.pellavio.app.data.webrtc.WhipPublisher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.AudioTrack
import java.util.Collections

// The native WebRTC engine cannot load here: these run on the loopback stand-in.
@RunWith(RobolectricTestRunner::class)
class CallEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Casts a payload entry to String; it fails if the key is missing or holds another type.
     */
    private fun Map<String, Any?>.str(key: String) = this[key] as String

    @Test
    fun twoClientsConnectThroughTheirSignalsAndDisposeEnds(): Unit = runBlocking {
        lateinit var caller: WebRtcClient
        lateinit var callee: WebRtcClient
        // Records each signal type the caller emits, in order; toList() takes a snapshot for the
        // comparison.
        val sentByCaller = Collections.synchronizedList(mutableListOf<String>())
        // The caller's signals go straight to the callee: the offer makes it build its peer
        // connection and apply the offer, and each candidate is added to it.
        caller = WebRtcClient(context, "bob", true, null, null) { type, payload ->
            sentByCaller += type
            when (type) {
                // Bob accepts on the offer; Alice's candidates reach him before the offer is set.
                "call_offer" -> { callee.createPeerConnection(isCaller = false); callee.setRemoteSdp("offer", payload.str("sdp")) }
                "ice_candidate" -> callee.addRemoteIceCandidate(payload["sdp_mid"] as String?, payload["sdp_m_line_index"] as Int, payload.str("candidate"))
            }
        }
        // The callee's answer and candidates go back to the caller in the same way.
        callee = WebRtcClient(context, "alice", true, null, null) { type, payload ->
            when (type) {
                "call_answer" -> caller.setRemoteSdp("answer", payload.str("sdp"))
                "ice_candidate" -> caller.addRemoteIceCandidate(payload["sdp_mid"] as String?, payload["sdp_m_line_index"] as Int, payload.str("candidate"))
            }
        }
        // Both are initialised before the exchange, because the caller's offer callback already
        // drives the callee.
        caller.initialize()
        callee.initialize()
        // Starts the whole exchange; every later step follows from the callbacks.
        caller.createPeerConnection(isCaller = true)
        withTimeout(5_000) {
            caller.callState.first { it == CallState.CONNECTED }
            callee.callState.first { it == CallState.CONNECTED }
        }
        // Exactly one offer followed by one candidate, and nothing else.
        assertEquals(listOf("call_offer", "ice_candidate"), sentByCaller.toList())
        assertNull(caller.currentLocalVideoTrack)

        caller.dispose()
        // dispose() sets ENDED before it returns.
        assertEquals(CallState.ENDED, caller.callState.value)
        // A remote description for a disposed client goes nowhere.
        caller.setRemoteSdp("answer", "v=0")
        assertEquals(CallState.ENDED, caller.callState.value)
    }

    @Test
    fun dataChannelCarriesTextBetweenTwoManagers(): Unit = runBlocking {
        lateinit var alice: WebRTCDataChannelManager
        lateinit var bob: WebRTCDataChannelManager
        // Builds a callback that forwards each local signal to the other manager, tagged with the
        // sender's id; the `to` lambda reads the partner only when a signal fires, so it can be
        // created before the partner exists. Offers go to handleRemoteOffer; every other type is
        // treated as an answer.
        fun relay(to: () -> WebRTCDataChannelManager, from: String) = object : WebRTCDataChannelManager.SignalingCallback {
            override fun onLocalSdpReady(peerId: String, type: String, sdp: String) {
                if (type == "offer") to().handleRemoteOffer(from, sdp, "", "") else to().handleRemoteAnswer(from, sdp)
            }
            override fun onIceCandidateReady(peerId: String, sdpMid: String, sdpMLineIndex: Int, candidate: String) =
                to().addRemoteIceCandidate(from, sdpMid, sdpMLineIndex, candidate)
        }
        alice = WebRTCDataChannelManager(context, relay({ bob }, "alice"))
        bob = WebRTCDataChannelManager(context, relay({ alice }, "bob"))
        // With no connection to bob yet, sending reports false.
        assertFalse(alice.sendMessage("bob", "zu früh"))

        alice.connectToPeer("bob", "", "")
        withTimeout(5_000) {
            alice.peerStates.first { it["bob"] == P2PState.CONNECTED }
            bob.peerStates.first { it["alice"] == P2PState.CONNECTED }
        }
        // UNDISPATCHED starts collecting on this thread at once, so the message cannot arrive
        // before the collector is waiting.
        val received = async(start = CoroutineStart.UNDISPATCHED) { bob.incomingMessages.first() }
        assertTrue(alice.sendMessage("bob", """{"cmid":"c1","content":"Hallo"}"""))
        val message = withTimeout(5_000) { received.await() }
        assertEquals("alice", message.fromPeerId)
        assertEquals("""{"cmid":"c1","content":"Hallo"}""", message.content)
        assertFalse(message.isBinary)

        // A disconnect on one side is seen by the other as DISCONNECTED.
        alice.disconnect("bob")
        withTimeout(5_000) { bob.peerStates.first { it["alice"] == P2PState.DISCONNECTED } }
    }

    @Test
    fun whipPublisherPostsOfferAndDeletesTheSession(): Unit = runBlocking {
        RtcEngine.get(context)
        // The stand-in has no microphone; a track handle stands for the call's.
        val track = AudioTrack(1L)
        // use() shuts the server down even when an assertion fails.
        MockWebServer().use { server ->
            val answer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=ice-ufrag:srv1\r\na=mid:0\r\n"
            // The queue is consumed in order: this 201 with Location and SDP answers the first
            // POST, the empty 200 answers the DELETE, and the 403 answers the third publisher's
            // POST.
            server.enqueue(MockResponse().setResponseCode(201).setHeader("Location", "/whip/session/7").setBody(answer))
            server.enqueue(MockResponse())
            server.enqueue(MockResponse().setResponseCode(403))
            val publisher = WhipPublisher()
            // Without a track, start reports false; it must send no request, or it would take the
            // 201 meant for the next start.
            assertFalse(publisher.start(server.url("/rec/whip").toString(), null, null))

            assertTrue(publisher.start(server.url("/rec/whip").toString(), null, track))
            val post = server.takeRequest()
            assertEquals("POST", post.method)
            assertEquals("application/sdp; charset=utf-8", post.getHeader("Content-Type"))
            val offer = post.body.readUtf8()
            // The offer must carry an audio section, a sendrecv direction and at least one inline
            // candidate.
            assertTrue(offer.startsWith("v=0") && "m=audio" in offer && "a=sendrecv" in offer && "a=candidate:" in offer)
            // stop() sends the DELETE to the session path the 201 gave in Location.
            publisher.stop()
            val delete = server.takeRequest()
            assertEquals("DELETE" to "/whip/session/7", delete.method to delete.path)

            // A fresh publisher gets the queued 403, so its start reports false.
            assertFalse(WhipPublisher().start(server.url("/rec/whip").toString(), null, track))
        }
    }

    @Test
    fun storedCallRingsForSixtySeconds() {
        val call = IncomingCallStore.PendingCall("u1", "Uli", null, "v=0", "VIDEO", receivedAt = 1_000L)
        IncomingCallStore.put(call)
        // The call rings while now − receivedAt is under 60 000 ms: 60 999 − 1 000 = 59 999 rings,
        // and 61 000 − 1 000 = 60 000 no longer does.
        assertTrue(IncomingCallStore.hasRingingCall(now = 60_999L))
        assertFalse(IncomingCallStore.hasRingingCall(now = 61_000L))
        // peek() still returns the call after its ringing window has passed.
        assertEquals(call, IncomingCallStore.peek())
        IncomingCallStore.clear()
        assertNull(IncomingCallStore.peek())
        // After clear(), nothing rings, even at the moment the call was received.
        assertFalse(IncomingCallStore.hasRingingCall(now = 1_000L))
    }
}
