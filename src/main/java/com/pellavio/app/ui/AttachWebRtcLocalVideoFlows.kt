/*
 * Copies each local video track the client emits into the view model's local track state,
 * replacing the previous value.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient

class AttachWebRtcLocalVideoFlows(
    private val client: WebRtcClient,
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        client.localVideoTrackFlow.collect { track ->
            viewModel._localVideoTrack.value = track
        }
    }
}
