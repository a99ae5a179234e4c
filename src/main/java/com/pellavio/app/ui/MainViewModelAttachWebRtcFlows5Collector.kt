/*
 * Copies each speakerphone value emitted by the WebRTC client into the view model's speakerphone
 * state unchanged.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.FlowCollector

class MainViewModelAttachWebRtcFlows5Collector(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._isSpeakerphoneOn.value = value
    }
}
