/*
 * Runs the client's forwarded video-track flow through a collector that merges each map into the
 * view model's participants, suspending while it collects.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient

class WebRtcForwardedTracksWatcher(
    private val client: WebRtcClient,
    private val viewModel: MainViewModel,
) {
    suspend fun collectForwardedTracks() {
        client.forwardedVideoTracksFlow.collect(
            MainViewModelAttachWebRtcFlows3Collector(viewModel, client),
        )
    }
}
