// STAND-IN: org.webrtc's native engine (libjingle_peerconnection_so) cannot load on this JVM. This
// replaces [NativeRtcEngine] when [RtcEngine.get] fails to load it. A peer connection produces SDP
// and a host candidate on 127.0.0.1 (a socket it listens on), reaches CONNECTED once it holds both
// descriptions and a remote candidate, whichever process the partner runs in, and carries
// data-channel messages over a socket between the two candidates. No media: there is no camera and
// no microphone, so no sources and no tracks.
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
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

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
private val random = SecureRandom()

private fun post(task: () -> Unit) = signaling.execute {
    try { task() } catch (t: Throwable) { Timber.tag("LETHE_VIDEO").e(t, "Loopback engine task failed") }
}

private fun token(length: Int) = buildString { repeat(length) { append(TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)]) } }
private const val TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
private val UFRAG = Regex("a=ice-ufrag:(\\S+)")
private val MEDIA = Regex("^m=(\\w+)", RegexOption.MULTILINE)
private val CANDIDATE = Regex("candidate:\\S+ \\d+ \\w+ \\d+ (\\S+) (\\d+) typ")
private const val OPEN = 0
private const val MESSAGE = 1
private const val CLOSE = 2

private class LoopbackPeer(private val observer: RtcPeer.Observer) : RtcPeer {
    private val ufrag = token(8)
    private val pwd = token(24)
    /**
     * These are random bytes, not the hash of a DTLS certificate, and no DTLS handshake ever
     * happens, unlike in native WebRTC.
     */
    private val fingerprint = (1..32).joinToString(":") { "%02X".format(random.nextInt(256)) }
    private val sessionId = random.nextLong() and Long.MAX_VALUE
    private var version = 1
    private val senders = mutableListOf<Pair<String, String>>()
    val channels = mutableListOf<LoopbackChannel>()
    @Volatile override var localDescription: SessionDescription? = null
    private var remote: SessionDescription? = null
    /** Host and port of the first remote candidate: the partner's transport socket. */
    private var remoteAddress: Pair<String, Int>? = null
    private var server: ServerSocket? = null
    var link: Link? = null
    private var nextChannelId = 0
    private var state = PeerConnectionState.NEW
    @Volatile private var closed = false
    /**
     * The candidate says udp, but its port belongs to this peer's TCP server socket on loopback.
     * Native WebRTC gathers real UDP candidates and runs STUN checks on them.
     */
    private val candidate get() = "candidate:${ufrag.hashCode().toUInt()} 1 udp 2122260223 127.0.0.1 ${server!!.localPort} typ host generation 0 ufrag $ufrag network-id 1"

    override fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val wanted = constraints.mandatory.filter { it.value == "true" }.map { it.key }
        // Media sections always come in the order audio, video, application. Native WebRTC orders
        // them by when each transceiver or data channel was added.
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
        if (server == null) {
            server = ServerSocket(0, 4, InetAddress.getLoopbackAddress()).also(::listen)
            this.observer.onIceCandidate(IceCandidate("0", 0, candidate))
        }
        localDescription = SessionDescription(sdp.type, sdp.description.replace(Regex("a=mid:\\d+\r\n")) { it.value + "a=$candidate\r\na=end-of-candidates\r\n" })
        this.observer.onIceGatheringComplete()
        check()
    }

    override fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        // Only the leading "v=0" and an ice-ufrag line are checked. Native WebRTC parses the whole
        // description.
        if (closed || UFRAG.find(sdp.description) == null || !sdp.description.startsWith("v=0")) return@post observer.onSetFailure("SetRemoteDescription: failed to parse SessionDescription")
        remote = sdp
        observer.onSetSuccess()
        // Only the first remote candidate is kept and later ones are ignored. Native ICE pairs and
        // tests every candidate.
        CANDIDATE.find(sdp.description)?.let { remoteAddress = remoteAddress ?: (it.groupValues[1] to it.groupValues[2].toInt()) }
        check()
    }

    override fun addIceCandidate(candidate: IceCandidate): Boolean {
        // This returns true for any well-formed candidate, even when no remote description is set
        // yet, and then drops it on the signalling thread. Native WebRTC returns false for such a
        // candidate.
        val address = CANDIDATE.find(candidate.sdp)?.takeIf { !closed && candidate.sdp.startsWith("candidate:") } ?: return false
        post {
            if (remote == null) Timber.tag("LETHE_VIDEO").w("Loopback: candidate before remote description dropped")
            else { remoteAddress = remoteAddress ?: (address.groupValues[1] to address.groupValues[2].toInt()); check() }
        }
        return true
    }

    override fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? {
        val sender = (if (track is VideoTrack) "video" else "audio") to streamIds.firstOrNull().orEmpty()
        post {
            senders += sender
            observer.onRenegotiationNeeded()
        }
        // This is always null, though the track is recorded for the next offer. Native WebRTC
        // returns the RtpSender it creates.
        return null
    }

    /**
     * The DataChannel.Init is ignored, so ordering, retransmits and negotiated ids have no effect.
     * Every channel is announced in-band with an OPEN frame.
     */
    override fun createDataChannel(label: String, init: DataChannel.Init): RtcDataChannel =
        LoopbackChannel(label, this).also { channel ->
            post {
                channels += channel
                if (link != null) open() else observer.onRenegotiationNeeded()
            }
        }

    override fun dispose() = post {
        if (closed) return@post
        closed = true
        channels.toList().forEach { it.shut() }
        link?.socket?.close()
        server?.close()
        state = PeerConnectionState.CLOSED
    }

    /** The other side vanished: ICE notices after a while, as on the network. */
    private fun lost() {
        link = null
        channels.toList().forEach { it.shut() }
        if (closed || state != PeerConnectionState.CONNECTED) return
        setState(PeerConnectionState.DISCONNECTED)
        signaling.schedule({ post { if (state == PeerConnectionState.DISCONNECTED) setState(PeerConnectionState.FAILED) } }, 10, TimeUnit.SECONDS)
    }

    /**
     * Connected once both descriptions are set and a remote candidate is known, as ICE would be;
     * the answering side then opens the transport (the data channels' socket) to that candidate.
     */
    private fun check() {
        if (closed || state == PeerConnectionState.CONNECTED || localDescription == null || remote == null) return
        if (state == PeerConnectionState.NEW) setState(PeerConnectionState.CONNECTING)
        val (host, port) = remoteAddress ?: return
        // CONNECTED is reported before any socket exists and without a connectivity check, unlike
        // native WebRTC, which waits for ICE and DTLS.
        setState(PeerConnectionState.CONNECTED)
        if (remote?.type != SessionDescription.Type.OFFER || link != null) return
        val username = UFRAG.find(remote!!.description)!!.groupValues[1]
        thread(isDaemon = true) {
            runCatching { Socket(host, port).also { DataOutputStream(it.getOutputStream()).apply { writeUTF(username); flush() } } }
                .onSuccess { post { attach(it, 0) } }.onFailure { post(::lost) }
        }
    }

    /** The offering side takes the transport from the partner that names this side's user fragment. */
    private fun listen(server: ServerSocket) {
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                if (runCatching { DataInputStream(socket.getInputStream()).readUTF() }.getOrNull() == ufrag) post { attach(socket, 1) }
                else socket.close()
            }
        }
    }

    private fun attach(socket: Socket, firstId: Int) {
        if (closed || link != null) return socket.close()
        link = Link(socket)
        nextChannelId = firstId
        open()
    }

    /** Announces this side's new channels over the transport and opens them. */
    private fun open() {
        channels.filter { it.state() == DataChannel.State.CONNECTING }.forEach { channel ->
            channel.id = nextChannelId
            nextChannelId += 2
            link!!.write(OPEN, channel.id, channel.label())
            channel.setState(DataChannel.State.OPEN)
        }
    }

    private fun receive(op: Int, id: Int, label: String, bytes: ByteArray, binary: Boolean) {
        val channel = channels.firstOrNull { it.id == id && it.state() == DataChannel.State.OPEN }
        when (op) {
            OPEN -> LoopbackChannel(label, this).also {
                it.id = id
                channels += it
                observer.onDataChannel(it)
                it.setState(DataChannel.State.OPEN)
            }
            MESSAGE -> channel?.deliver(bytes, binary)
            CLOSE -> channel?.let { channels -= it; it.setState(DataChannel.State.CLOSED) }
        }
    }

    private fun setState(newState: PeerConnectionState) {
        if (state == newState) return
        state = newState
        observer.onConnectionChange(newState)
    }

    /** The transport: frames of (operation, channel id, label, binary flag, bytes) over a local socket. */
    inner class Link(val socket: Socket) {
        private val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))

        init {
            thread(isDaemon = true) {
                runCatching {
                    val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                    while (true) {
                        val op = input.readByte().toInt()
                        val id = input.readInt()
                        val label = input.readUTF()
                        val binary = input.readBoolean()
                        val bytes = ByteArray(input.readInt()).also(input::readFully)
                        post { if (link === this) receive(op, id, label, bytes, binary) }
                    }
                }
                post { if (link === this) lost() }
            }
        }

        fun write(op: Int, id: Int, label: String = "", bytes: ByteArray = ByteArray(0), binary: Boolean = false) = synchronized(out) {
            runCatching { out.writeByte(op); out.writeInt(id); out.writeUTF(label); out.writeBoolean(binary); out.writeInt(bytes.size); out.write(bytes); out.flush() }.isSuccess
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

private class LoopbackChannel(private val label: String, private val peer: LoopbackPeer) : RtcDataChannel {
    @Volatile private var state = DataChannel.State.CONNECTING
    @Volatile private var observer: DataChannel.Observer? = null
    var id = -1

    override fun label() = label
    override fun state() = state
    override fun registerObserver(observer: DataChannel.Observer) { this.observer = observer }

    override fun send(buffer: DataChannel.Buffer): Boolean {
        val link = peer.link
        if (state != DataChannel.State.OPEN || link == null) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.duplicate().get(it) }
        return link.write(MESSAGE, id, bytes = bytes, binary = buffer.binary)
    }

    fun deliver(bytes: ByteArray, binary: Boolean) = observer?.onMessage(DataChannel.Buffer(ByteBuffer.wrap(bytes), binary))

    fun setState(newState: DataChannel.State) {
        if (state == newState) return
        state = newState
        observer?.onStateChange()
    }

    /** Closes both ends, as the SCTP stream reset does. */
    override fun close() = post(::shut)

    fun shut() {
        if (state == DataChannel.State.CLOSED) return
        peer.channels -= this
        if (state == DataChannel.State.OPEN) peer.link?.write(CLOSE, id)
        // The channel goes straight from OPEN to CLOSED, whereas native WebRTC passes through
        // CLOSING first.
        setState(DataChannel.State.CLOSED)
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
    /**
     * This stays false even after createSurface, because no EGL surface is made. A real EglBase
     * reports true once it has one.
     */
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
