// STAND-IN: org.webrtc's native engine (libjingle_peerconnection_so) cannot load on this JVM. This
// replaces [NativeRtcEngine] when [RtcEngine.get] fails to load it. Peer connections of one process
// find each other by the ICE user fragment in the remote description, produce SDP and host
// candidates on 127.0.0.1, reach CONNECTED once both sides hold both descriptions and a remote
// candidate, and pass data-channel messages to each other. No media: there is no camera and no
// microphone, so no sources and no tracks.
package com.pellavio.app.data.webrtc

import android.graphics.SurfaceTexture
import android.view.Surface
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import timber.log.Timber
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class LoopbackRtcEngine : RtcEngine {
    override val eglBase: EglBase = LoopbackEgl
    override fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: RtcPeer.Observer): RtcPeer = LoopbackPeer(observer)
    override fun createAudioSource(constraints: MediaConstraints): AudioSource? = null
    override fun createAudioTrack(id: String, source: AudioSource): AudioTrack = error("no microphone")
    override fun createVideoSource(isScreencast: Boolean): VideoSource? = null
    override fun createVideoTrack(id: String, source: VideoSource): VideoTrack = error("no camera")
}

/** All callbacks run here, one at a time, as on the native engine's signalling thread. */
private val signaling = Executors.newSingleThreadScheduledExecutor { Thread(it, "loopback-signaling").apply { isDaemon = true } }
private val peers = ConcurrentHashMap<String, LoopbackPeer>()
private val nextPort = AtomicInteger(50_000)
private val random = SecureRandom()

private fun post(task: () -> Unit) = signaling.execute {
    try { task() } catch (t: Throwable) { Timber.tag("LETHE_VIDEO").e(t, "Loopback engine task failed") }
}

private fun token(length: Int) = buildString { repeat(length) { append(TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)]) } }
private const val TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
private val UFRAG = Regex("a=ice-ufrag:(\\S+)")
private val MEDIA = Regex("^m=(\\w+)", RegexOption.MULTILINE)

private class LoopbackPeer(private val observer: RtcPeer.Observer) : RtcPeer {
    private val ufrag = token(8)
    private val pwd = token(24)
    private val fingerprint = (1..32).joinToString(":") { "%02X".format(random.nextInt(256)) }
    private val port = nextPort.getAndIncrement()
    private val sessionId = random.nextLong() and Long.MAX_VALUE
    private var version = 1
    private val senders = mutableListOf<Pair<String, String>>()
    private val channels = mutableListOf<LoopbackChannel>()
    @Volatile override var localDescription: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteUfrag: String? = null
    private var remoteCandidates = 0
    private var gathered = false
    private var state = PeerConnectionState.NEW
    @Volatile private var closed = false
    private val candidate get() = "candidate:${ufrag.hashCode().toUInt()} 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $ufrag network-id 1"

    init { peers[ufrag] = this }

    override fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val wanted = constraints.mandatory.filter { it.value == "true" }.map { it.key }
        val kinds = listOf("audio", "video", "application").filter { kind ->
            senders.any { it.first == kind } || (kind == "application" && channels.isNotEmpty()) ||
                "OfferToReceive${kind.replaceFirstChar(Char::uppercase)}" in wanted
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(true, kinds)))
    }

    override fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val offer = remote?.takeIf { it.type == SessionDescription.Type.OFFER }
        if (offer == null) observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(false, MEDIA.findAll(offer.description).map { it.groupValues[1] }.toList())))
    }

    override fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        if (closed || "a=ice-ufrag:$ufrag" !in sdp.description) return@post observer.onSetFailure("SetLocalDescription: not created by this peer")
        localDescription = sdp
        observer.onSetSuccess()
        if (!gathered) {
            gathered = true
            this.observer.onIceCandidate(IceCandidate("0", 0, candidate))
        }
        localDescription = SessionDescription(sdp.type, sdp.description.replace(Regex("a=mid:\\d+\r\n")) { it.value + "a=$candidate\r\na=end-of-candidates\r\n" })
        this.observer.onIceGatheringComplete()
        check()
    }

    override fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        val fragment = UFRAG.find(sdp.description)?.groupValues?.get(1)
        if (closed || fragment == null || !sdp.description.startsWith("v=0")) return@post observer.onSetFailure("SetRemoteDescription: failed to parse SessionDescription")
        remote = sdp
        remoteUfrag = fragment
        observer.onSetSuccess()
        check()
    }

    override fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || !candidate.sdp.startsWith("candidate:")) return false
        post {
            if (remote == null) Timber.tag("LETHE_VIDEO").w("Loopback: candidate before remote description dropped")
            else { remoteCandidates++; check() }
        }
        return true
    }

    override fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? {
        val sender = (if (track is VideoTrack) "video" else "audio") to streamIds.firstOrNull().orEmpty()
        post {
            senders += sender
            observer.onRenegotiationNeeded()
        }
        return null
    }

    override fun createDataChannel(label: String, init: DataChannel.Init): RtcDataChannel =
        LoopbackChannel(label).also { channel ->
            post {
                channels += channel
                if (state == PeerConnectionState.CONNECTED) partner()?.let { open(it) } else observer.onRenegotiationNeeded()
            }
        }

    override fun dispose() = post {
        if (closed) return@post
        closed = true
        peers.remove(ufrag)
        channels.forEach { it.close() }
        state = PeerConnectionState.CLOSED
        partner()?.takeIf { it.remoteUfrag == ufrag }?.lost()
    }

    /** The other side vanished without a word: ICE notices after a while, as on the network. */
    private fun lost() {
        if (closed || state != PeerConnectionState.CONNECTED) return
        setState(PeerConnectionState.DISCONNECTED)
        signaling.schedule({ post { if (state == PeerConnectionState.DISCONNECTED) setState(PeerConnectionState.FAILED) } }, 10, TimeUnit.SECONDS)
    }

    private fun partner() = remoteUfrag?.let { peers[it] }
    private fun ready() = !closed && gathered && remote != null && remoteCandidates > 0

    private fun check() {
        if (closed || state == PeerConnectionState.CONNECTED || localDescription == null || remote == null) return
        if (state == PeerConnectionState.NEW) setState(PeerConnectionState.CONNECTING)
        val partner = partner() ?: return
        if (!ready() || !partner.ready() || partner.remoteUfrag != ufrag) return
        setState(PeerConnectionState.CONNECTED)
        partner.setState(PeerConnectionState.CONNECTED)
        open(partner)
        partner.open(this)
    }

    private fun setState(newState: PeerConnectionState) {
        if (state == newState) return
        state = newState
        observer.onConnectionChange(newState)
    }

    /** Announces this side's new channels to [partner] and opens both ends. */
    private fun open(partner: LoopbackPeer) {
        channels.filter { it.peer == null && it.state() == DataChannel.State.CONNECTING }.forEach { channel ->
            val remoteEnd = LoopbackChannel(channel.label())
            partner.channels += remoteEnd
            channel.peer = remoteEnd
            remoteEnd.peer = channel
            partner.observer.onDataChannel(remoteEnd)
            channel.setState(DataChannel.State.OPEN)
            remoteEnd.setState(DataChannel.State.OPEN)
        }
    }

    private fun sdp(offer: Boolean, kinds: List<String>): String = buildString {
        append("v=0\r\no=- $sessionId ${version++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        append("a=group:BUNDLE ${kinds.indices.joinToString(" ")}\r\na=extmap-allow-mixed\r\na=msid-semantic: WMS\r\n")
        kinds.forEachIndexed { mid, kind ->
            append(when (kind) {
                "audio" -> "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                "video" -> "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                else -> "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
            })
            append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=ice-options:trickle\r\n")
            append("a=fingerprint:sha-256 $fingerprint\r\na=setup:${if (offer) "actpass" else "active"}\r\na=mid:$mid\r\n")
            if (kind == "application") {
                append("a=sctp-port:5000\r\na=max-message-size:262144\r\n")
            } else {
                val stream = senders.firstOrNull { it.first == kind }?.second
                append(if (stream != null) "a=sendrecv\r\na=msid:$stream ${kind}0\r\n" else "a=recvonly\r\n")
                append(if (kind == "audio") "a=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n" else "a=rtcp-mux\r\na=rtpmap:96 VP8/90000\r\n")
            }
        }
    }
}

private class LoopbackChannel(private val label: String) : RtcDataChannel {
    @Volatile private var state = DataChannel.State.CONNECTING
    @Volatile var peer: LoopbackChannel? = null
    @Volatile private var observer: DataChannel.Observer? = null

    override fun label() = label
    override fun state() = state
    override fun registerObserver(observer: DataChannel.Observer) { this.observer = observer }

    override fun send(buffer: DataChannel.Buffer): Boolean {
        val target = peer
        if (state != DataChannel.State.OPEN || target == null) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.duplicate().get(it) }
        post { target.observer?.onMessage(DataChannel.Buffer(ByteBuffer.wrap(bytes), buffer.binary)) }
        return true
    }

    fun setState(newState: DataChannel.State) {
        if (state == newState) return
        state = newState
        observer?.onStateChange()
    }

    /** Closes both ends, as the SCTP stream reset does. */
    override fun close() = post {
        val other = peer
        peer = null
        setState(DataChannel.State.CLOSED)
        other?.peer = null
        other?.setState(DataChannel.State.CLOSED)
    }
}

/** No video is drawn: EGL is an empty context. */
private object LoopbackEgl : EglBase {
    private val context = EglBase.Context { 0L }
    override fun getEglBaseContext(): EglBase.Context = context
    override fun createSurface(surface: Surface) {}
    override fun createSurface(surfaceTexture: SurfaceTexture) {}
    override fun createDummyPbufferSurface() {}
    override fun createPbufferSurface(width: Int, height: Int) {}
    override fun hasSurface() = false
    override fun surfaceWidth() = 0
    override fun surfaceHeight() = 0
    override fun releaseSurface() {}
    override fun release() {}
    override fun makeCurrent() {}
    override fun detachCurrent() {}
    override fun swapBuffers() {}
    override fun swapBuffers(presentationTimeStampNs: Long) {}
}
