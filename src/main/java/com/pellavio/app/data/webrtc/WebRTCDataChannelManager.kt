/*
 * Keeps at most one PeerLink per peer in links; opening a link always closes and replaces the
 * earlier one. The offering side creates the "chat" channel in connectToPeer. The answering side
 * receives it through onDataChannel after handleRemoteOffer, and both sides set their local
 * description before the SDP goes to the callback. Remote candidates wait in earlyCandidates while
 * no link exists, and in the link's pending list until its remote description is set. Callbacks of
 * a replaced link check that it is still the current entry, so they no longer change peerStates or
 * send candidates.
 */
package com.pellavio.app.data.webrtc

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import timber.log.Timber
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Direct P2P chat: one WebRTC data channel per contact, negotiated over the chat WebSocket
 * ([SignalingCallback] sends; the receiving side calls [handleRemoteOffer], [handleRemoteAnswer]
 * and [addRemoteIceCandidate]). Received text appears in [incomingMessages].
 */
class WebRTCDataChannelManager(
    private val context: Context,
    private val signalingCallback: SignalingCallback,
) {
    /**
     * Implementations carry these to the peer; type is "offer" or "answer".
     */
    interface SignalingCallback {
        fun onLocalSdpReady(peerId: String, type: String, sdp: String)
        fun onIceCandidateReady(peerId: String, sdpMid: String, sdpMLineIndex: Int, candidate: String)
    }

    enum class P2PState { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

    data class IncomingMessage(
        val fromPeerId: String,
        val content: String,
        val isBinary: Boolean,
        val timestamp: Long = System.currentTimeMillis(),
    )

    private val engine by lazy { RtcEngine.get(context) }
    private val links = ConcurrentHashMap<String, PeerLink>()
    /** Candidates of an offer whose link does not exist yet (the answer waits for TURN credentials). */
    private val earlyCandidates = ConcurrentHashMap<String, MutableList<IceCandidate>>()

    private val _incomingMessages = MutableSharedFlow<IncomingMessage>(extraBufferCapacity = 64)
    val incomingMessages: SharedFlow<IncomingMessage> = _incomingMessages.asSharedFlow()
    private val _peerStates = MutableStateFlow<Map<String, P2PState>>(emptyMap())
    val peerStates: StateFlow<Map<String, P2PState>> = _peerStates.asStateFlow()

    /** Opens the channel to [peerId] and sends the offer; an open link to the peer (the peer opened it first) is kept. */
    fun connectToPeer(peerId: String, turnUser: String, turnPass: String) {
        // Only an open channel stops a new attempt; a link still connecting is closed and replaced
        // by openLink.
        if (links[peerId]?.channel?.state() == DataChannel.State.OPEN) return
        val link = openLink(peerId, turnUser, turnPass) ?: return
        // Delivery is ordered. The channel exists before createOffer, so the offer includes it.
        link.attach(link.pc.createDataChannel(CHANNEL_LABEL, DataChannel.Init().apply { ordered = true }))
        // The SDP is sent only once the local description is set.
        link.pc.createOffer(CallbackSdpObserver { offer ->
            link.pc.setLocalDescription(NoopSdpObserver { signalingCallback.onLocalSdpReady(peerId, "offer", offer.description) }, offer)
        }, MediaConstraints())
    }

    fun handleRemoteOffer(peerId: String, sdp: String, turnUser: String, turnPass: String) {
        // An incoming offer replaces any existing link to the peer, including one this side
        // offered.
        val link = openLink(peerId, turnUser, turnPass) ?: return
        link.pc.setRemoteDescription(NoopSdpObserver {
            // Queued candidates are applied before the answer is created.
            link.onRemoteDescriptionSet()
            link.pc.createAnswer(CallbackSdpObserver { answer ->
                link.pc.setLocalDescription(NoopSdpObserver { signalingCallback.onLocalSdpReady(peerId, "answer", answer.description) }, answer)
            }, MediaConstraints())
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun handleRemoteAnswer(peerId: String, sdp: String) {
        val link = links[peerId]
        // An answer can only complete an existing link; nothing is buffered for an unknown peer.
        if (link == null) {
            Timber.tag(TAG).w("Answer from $peerId without an open offer")
            return
        }
        link.pc.setRemoteDescription(NoopSdpObserver { link.onRemoteDescriptionSet() }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun addRemoteIceCandidate(peerId: String, sdpMid: String, index: Int, candidate: String) {
        val ice = IceCandidate(sdpMid, index, candidate)
        val link = links[peerId]
        // Candidates for a peer without a link are kept until openLink creates one.
        if (link != null) link.addCandidate(ice) else earlyCandidates.getOrPut(peerId) { mutableListOf() }.add(ice)
    }

    /** False while the channel to [peerId] is not open; the caller then sends via the server. */
    fun sendMessage(peerId: String, text: String): Boolean {
        val channel = links[peerId]?.channel ?: return false
        if (channel.state() != DataChannel.State.OPEN) return false
        // Sent as UTF-8 text with the binary flag false; the channel's own send result is
        // returned.
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))
    }

    fun disconnect(peerId: String) {
        links.remove(peerId)?.close()
        // Reported even when no link existed.
        setState(peerId, P2PState.DISCONNECTED)
    }

    private fun openLink(peerId: String, turnUser: String, turnPass: String): PeerLink? {
        // Because the old link is removed first, its callbacks already see themselves as not
        // current.
        links.remove(peerId)?.close()
        val link = PeerLink(peerId)
        // The link is the connection's observer; its pc is assigned just after creation.
        link.pc = engine.createPeerConnection(RtcEngine.rtcConfiguration(turnUser, turnPass), link)
            ?: return null.also { setState(peerId, P2PState.FAILED) }
        links[peerId] = link
        // Early candidates go to the new link's pending list, since its remote description is not
        // set yet.
        earlyCandidates.remove(peerId)?.forEach(link::addCandidate)
        setState(peerId, P2PState.CONNECTING)
        return link
    }

    private fun setState(peerId: String, state: P2PState) {
        // Entries are replaced, never removed; a disconnected peer stays in the map as
        // DISCONNECTED.
        _peerStates.update { it + (peerId to state) }
        Timber.tag(TAG).d("P2P $peerId: $state")
    }

    /**
     * Holds one peer connection with its data channel and the remote candidates waiting for it.
     */
    private inner class PeerLink(val peerId: String) : RtcPeer.Observer {
        lateinit var pc: RtcPeer
        @Volatile var channel: RtcDataChannel? = null
        /**
         * pending and remoteSet are only touched under the pending lock. A candidate racing with
         * onRemoteDescriptionSet is therefore either queued and flushed or added directly.
         */
        private val pending = mutableListOf<IceCandidate>()
        private var remoteSet = false

        /**
         * An identity check against the map: false once this link was removed or replaced.
         */
        private val current get() = links[peerId] === this

        fun onRemoteDescriptionSet() = synchronized(pending) {
            remoteSet = true
            pending.forEach { pc.addIceCandidate(it) }
            pending.clear()
        }

        fun addCandidate(candidate: IceCandidate) = synchronized(pending) {
            if (remoteSet) pc.addIceCandidate(candidate) else pending += candidate
        }

        fun attach(dc: RtcDataChannel?) {
            // A null channel registers nothing and leaves the previous one in place.
            channel = dc ?: return
            dc.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}
                override fun onStateChange() {
                    // A replaced link closing its channel must not mark the peer disconnected.
                    if (!current) return
                    when (dc.state()) {
                        DataChannel.State.OPEN -> setState(peerId, P2PState.CONNECTED)
                        DataChannel.State.CLOSED -> setState(peerId, P2PState.DISCONNECTED)
                        else -> {}
                    }
                }
                override fun onMessage(buffer: DataChannel.Buffer) {
                    // Copies the remaining bytes. Binary messages are decoded as UTF-8 too and
                    // carry isBinary.
                    val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                    // tryEmit never suspends the WebRTC thread. With no collector the message is
                    // not kept, and when the 64-message buffer is full it is dropped.
                    _incomingMessages.tryEmit(IncomingMessage(peerId, String(bytes, Charsets.UTF_8), buffer.binary))
                }
            })
            // A channel announced by the peer may already be open when it arrives.
            if (dc.state() == DataChannel.State.OPEN && current) setState(peerId, P2PState.CONNECTED)
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            // A null sdpMid is sent as an empty string.
            if (current) signalingCallback.onIceCandidateReady(peerId, candidate.sdpMid ?: "", candidate.sdpMLineIndex, candidate.sdp)
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            // Only failure is reported here; CONNECTED comes from the channel opening.
            if (state == PeerConnection.PeerConnectionState.FAILED && current) setState(peerId, P2PState.FAILED)
        }

        override fun onDataChannel(channel: RtcDataChannel) {
            // The answering side gets its channel here; a channel with any other label is closed.
            if (channel.label() == CHANNEL_LABEL) attach(channel) else channel.close()
        }

        fun close() {
            // The channel is closed before its peer connection is disposed.
            channel?.close()
            pc.dispose()
        }
    }

    private companion object {
        const val TAG = "LETHE_P2P_DC"
        const val CHANNEL_LABEL = "chat"
    }
}
