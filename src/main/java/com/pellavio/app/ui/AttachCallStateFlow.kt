package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient

/**
 * Lauscht auf WebRTC-Call-State-Aenderungen des [client].
 */
internal suspend fun attachCallStateFlow(client: WebRtcClient, model: MainViewModel) {
    // Suspends for as long as callState emits; one MainViewModelAttachWebRtcFlows7Collector receives every value.
    client.callState.collect(MainViewModelAttachWebRtcFlows7Collector(model, client))
}
