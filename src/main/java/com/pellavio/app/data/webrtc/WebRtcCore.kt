/*
 * Holds one process-wide EGL context and one peer connection factory, each built on first access;
 * the factory's video encoder and decoder share that EGL context.
 */
package com.pellavio.app.data.webrtc

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/**
 * Global WebRTC infrastructure: EGL context and PeerConnectionFactory,
 * both created lazily on first use.
 */
object WebRtcCore {
    val eglBase: EglBase by lazy { EglBase.create() }

    /**
     * Reading factory first forces eglBase to be created; network monitoring is switched off, and
     * the encoder factory turns on Intel VP8 and H.264 high profile.
     */
    val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .setOptions(PeerConnectionFactory.Options().apply { disableNetworkMonitor = true })
            .createPeerConnectionFactory()
    }
}
