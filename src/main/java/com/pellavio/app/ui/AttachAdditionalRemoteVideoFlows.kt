/*
 * Hands each value of this additional client's remote video track flow to a collector built for
 * this user and client.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient

/**
 * Hört auf additionalClient.remoteVideoTrackFlow.
 */
class AttachAdditionalRemoteVideoFlows(
    private val client: WebRtcClient,
    private val viewModel: MainViewModel,
    private val userId: String
) {
    suspend fun run() {
        client.remoteVideoTrackFlow.collect(AdditionalWebRtcFlowCollector(viewModel, userId, client))
    }
}
