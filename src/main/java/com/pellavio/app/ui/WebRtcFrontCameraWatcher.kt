/*
 * Collects the client's front-camera flow into the view model, suspending the caller for as long
 * as collection runs.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient

class WebRtcFrontCameraWatcher(
    private val client: WebRtcClient,
    private val viewModel: MainViewModel,
) {
    suspend fun collectUsingFrontCamera() {
        client.isUsingFrontCamera.collect(MainViewModelAttachWebRtcFlows6Collector(viewModel))
    }
}
