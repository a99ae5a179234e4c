/*
 * Copies each mute value emitted by the WebRTC client into the view model's muted-call state.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.FlowCollector

class MainViewModelAttachWebRtcFlows4Collector(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._callIsMuted.value = value
    }
}
