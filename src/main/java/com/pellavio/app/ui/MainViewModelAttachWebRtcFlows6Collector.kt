/*
 * Copies each front-camera value emitted by the WebRTC client into the view model's camera-facing
 * state unchanged.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.FlowCollector

class MainViewModelAttachWebRtcFlows6Collector(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._isUsingFrontCamera.value = value
    }
}
