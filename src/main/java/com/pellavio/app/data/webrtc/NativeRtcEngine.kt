/*
 * Adapts org.webrtc's native classes to the app's RtcEngine, RtcPeer and RtcDataChannel
 * interfaces. RtcEngine.get builds a NativeRtcEngine only after PeerConnectionFactory.initialize
 * has succeeded. Each native PeerConnection is wrapped in NativePeer, and its observer is wrapped
 * in NativeObserver, which forwards only the events that RtcPeer.Observer declares. Data channels
 * are wrapped in NativeDataChannel, both those the app creates and those the remote side opens, so
 * closing either kind runs the same teardown.
 */
package com.pellavio.app.data.webrtc

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** [RtcEngine] on org.webrtc's native engine, through the factory of [WebRtcCore]. */
internal class NativeRtcEngine : RtcEngine {
    /**
     * This is a getter, so each call reads WebRtcCore.factory again instead of keeping its own
     * reference.
     */
    private val factory get() = WebRtcCore.factory
    override val eglBase: EglBase get() = WebRtcCore.eglBase

    /**
     * The native call returns null when it refuses the configuration, and that null is passed on
     * through ?.let. Otherwise the new connection is wrapped in NativePeer.
     */
    override fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: RtcPeer.Observer): RtcPeer? =
        factory.createPeerConnection(config, NativeObserver(observer))?.let(::NativePeer)

    /**
     * These four calls pass straight to the factory. Here they are declared non-null, unlike the
     * nullable sources the interface allows.
     */
    override fun createAudioSource(constraints: MediaConstraints): AudioSource = factory.createAudioSource(constraints)
    override fun createAudioTrack(id: String, source: AudioSource): AudioTrack = factory.createAudioTrack(id, source)
    override fun createVideoSource(isScreencast: Boolean): VideoSource = factory.createVideoSource(isScreencast)
    override fun createVideoTrack(id: String, source: VideoSource): VideoTrack = factory.createVideoTrack(id, source)
}

/**
 * Each call goes unchanged to the wrapped PeerConnection.
 */
private class NativePeer(private val pc: PeerConnection) : RtcPeer {
    override val localDescription: SessionDescription? get() = pc.localDescription
    override fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = pc.createOffer(observer, constraints)
    override fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = pc.createAnswer(observer, constraints)
    override fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = pc.setLocalDescription(observer, sdp)
    override fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = pc.setRemoteDescription(observer, sdp)
    override fun addIceCandidate(candidate: IceCandidate): Boolean = pc.addIceCandidate(candidate)
    override fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? = pc.addTrack(track, streamIds)
    /**
     * A null channel from the native engine stays null. Otherwise it is wrapped so that close()
     * frees it.
     */
    override fun createDataChannel(label: String, init: DataChannel.Init): RtcDataChannel? =
        pc.createDataChannel(label, init)?.let(::NativeDataChannel)
    override fun dispose() = pc.dispose()
}

private class NativeDataChannel(private val channel: DataChannel) : RtcDataChannel {
    override fun label(): String = channel.label()
    override fun state(): DataChannel.State = channel.state()
    override fun registerObserver(observer: DataChannel.Observer) = channel.registerObserver(observer)
    override fun send(buffer: DataChannel.Buffer): Boolean = channel.send(buffer)
    /**
     * The observer is unregistered first so no callbacks arrive during teardown. The channel is
     * then closed and disposed, after which it must not be used again.
     */
    override fun close() {
        channel.unregisterObserver()
        channel.close()
        channel.dispose()
    }
}

/** Narrows PeerConnection.Observer to the events of [RtcPeer.Observer]. */
private class NativeObserver(private val observer: RtcPeer.Observer) : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) = observer.onIceCandidate(candidate)
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = observer.onConnectionChange(newState)
    /**
     * Only COMPLETE is reported, and NEW and GATHERING are dropped.
     */
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
        if (state == PeerConnection.IceGatheringState.COMPLETE) observer.onIceGatheringComplete()
    }
    override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()
    /**
     * A receiver without a track is skipped. Only the id of the first stream is passed on, or null
     * when there are no streams.
     */
    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        receiver.track()?.let { observer.onRemoteTrack(it, streams.firstOrNull()?.id) }
    }
    /**
     * Channels opened by the remote side get the same wrapper as local ones.
     */
    override fun onDataChannel(channel: DataChannel) = observer.onDataChannel(NativeDataChannel(channel))
    /**
     * The events below are not part of RtcPeer.Observer, so they are ignored.
     */
    override fun onSignalingChange(state: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
}
