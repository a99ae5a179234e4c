package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Called when the user taps "Accept" for an incoming WebRTC call.
 */
fun MainViewModel.acceptCall(incoming: IncomingCallState, callType: String) {
    callIsOutgoing = false
    viewModelScope.launch {
        val client = buildWebRtcClient(incoming.callerId, callType)
        client.initialize()
        attachWebRtcFlows(client)
        webRtcClient = client

        _eglBaseContext.value  = client.eglBase.eglBaseContext
        _activeCallPartnerId.value = incoming.callerId

        // Hand over ICE candidates that arrived before the client existed
        val buffered = pendingRemoteIceCandidates.toList()
        // The buffer is emptied after copying, so each buffered candidate is handed to the client
        // once.
        pendingRemoteIceCandidates.clear()
        // Each entry supplies sdpMid, sdpMLineIndex and the candidate string, in that order.
        for ((sdpMid, sdpMLineIndex, sdp) in buffered) {
            client.addRemoteIceCandidate(sdpMid, sdpMLineIndex, sdp)
        }
        if (buffered.isNotEmpty()) {
            Timber.tag("LETHE_VIDEO").d("Flushed ${buffered.size} pre-buffered ICE candidates to client")
        }

        // 1. Create the local peer connection as answerer
        client.createPeerConnection(isCaller = false)

        // 2. Set the remote SDP (offer)
        client.setRemoteSdp("offer", incoming.sdpOffer)
    }
}
