package com.pellavio.app.data.webrtc

import android.content.Context
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import timber.log.Timber

/**
 * The calls the app makes of the WebRTC engine (org.webrtc's PeerConnectionFactory), in one seam.
 * On a device this is [NativeRtcEngine]; where the native library cannot load, [get] falls back to
 * a stand-in of the same shape, found by name so that device builds need not contain it.
 */
interface RtcEngine {
    val eglBase: EglBase

    /** Null when the engine refuses the configuration. */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: RtcPeer.Observer): RtcPeer?

    /** Null where the engine has no microphone. */
    fun createAudioSource(constraints: MediaConstraints): AudioSource?
    fun createAudioTrack(id: String, source: AudioSource): AudioTrack

    /** Null where the engine has no camera or screen capture. */
    fun createVideoSource(isScreencast: Boolean): VideoSource?
    fun createVideoTrack(id: String, source: VideoSource): VideoTrack

    companion object {
        private const val STAND_IN = "com.pellavio.app.data.webrtc.LoopbackRtcEngine"
        private const val ICE_HOST = "turn.example:3478"

        @Volatile private var instance: RtcEngine? = null

        /** The engine once a call has loaded it, else null. */
        val loaded: RtcEngine? get() = instance

        /** The process-wide engine; the first call loads the native library. */
        fun get(context: Context): RtcEngine =
            instance ?: synchronized(this) { instance ?: load(context).also { instance = it } }

        private fun load(context: Context): RtcEngine = try {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
            )
            NativeRtcEngine()
        } catch (e: UnsatisfiedLinkError) {
            Timber.tag("LETHE_VIDEO").w("Native WebRTC engine unavailable (${e.message}), using $STAND_IN")
            val standIn = runCatching { Class.forName(STAND_IN) }.getOrElse { throw e }
            standIn.getDeclaredConstructor().newInstance() as RtcEngine
        }

        /** STUN always; TURN only with credentials from the server. */
        fun rtcConfiguration(turnUser: String = "", turnPass: String = ""): PeerConnection.RTCConfiguration {
            val servers = mutableListOf(PeerConnection.IceServer.builder("stun:$ICE_HOST").createIceServer())
            if (turnUser.isNotEmpty()) {
                servers += PeerConnection.IceServer.builder("turn:$ICE_HOST")
                    .setUsername(turnUser).setPassword(turnPass).createIceServer()
            }
            return PeerConnection.RTCConfiguration(servers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
        }
    }
}

/** One peer connection; the calls are those of org.webrtc.PeerConnection. */
interface RtcPeer {
    /** The local description including the candidates gathered so far. */
    val localDescription: SessionDescription?
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints)
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints)
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription)
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription)
    fun addIceCandidate(candidate: IceCandidate): Boolean
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender?
    fun createDataChannel(label: String, init: DataChannel.Init): RtcDataChannel?

    /** Closes the connection and frees it. */
    fun dispose()

    /** The events of PeerConnection.Observer the app uses; they arrive on the engine's thread. */
    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(state: PeerConnection.PeerConnectionState)
        fun onIceGatheringComplete() {}
        fun onRenegotiationNeeded() {}
        /** [streamId] is the first stream id the sender gave the track. */
        fun onRemoteTrack(track: MediaStreamTrack, streamId: String?) {}
        fun onDataChannel(channel: RtcDataChannel) {}
    }
}

/** A data channel; the calls are those of org.webrtc.DataChannel. */
interface RtcDataChannel {
    fun label(): String
    fun state(): DataChannel.State
    fun registerObserver(observer: DataChannel.Observer)
    fun send(buffer: DataChannel.Buffer): Boolean

    /** Closes the channel and frees it. */
    fun close()
}
