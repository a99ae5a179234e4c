/*
 * Collects the client's mute flow into the view model, suspending the caller for as long as
 * collection runs.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient

class WebRtcMuteWatcher(
    private val client: WebRtcClient,
    private val viewModel: MainViewModel,
) {
    suspend fun collectMuted() {
        client.isMuted.collect(MainViewModelAttachWebRtcFlows4Collector(viewModel))
    }
}
