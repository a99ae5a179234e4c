/*
 * Collects the client's speakerphone flow into the view model, suspending the caller for as long
 * as collection runs.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient

class WebRtcSpeakerphoneWatcher(
    private val client: WebRtcClient,
    private val viewModel: MainViewModel,
) {
    suspend fun collectSpeakerphoneOn() {
        client.isSpeakerphoneOn.collect(MainViewModelAttachWebRtcFlows5Collector(viewModel))
    }
}
