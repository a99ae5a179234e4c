/*
 * Turns the primary client's call-state changes into view-model call state and side effects.
 * Emissions from a replaced client, or any that arrive after the primary peer was lost, are
 * dropped. An ICE failure, or an end while extra clients remain, goes to handlePrimaryPeerLost
 * instead of ending the call. Otherwise the state is mapped, and ringback runs only while calling.
 * The first connection records its time, cancels the timeout and sends queued group invites, and
 * ENDED triggers cleanupCall.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelAttachWebRtcFlows7Collector(
    private val viewModel: MainViewModel,
    private val client: WebRtcClient,
) : FlowCollector<WebRtcClient.CallState> {

    override suspend fun emit(state: WebRtcClient.CallState) {
        if (viewModel.webRtcClient !== client) return
        if (viewModel.primaryPeerLost) return
        if (state == WebRtcClient.CallState.ICE_FAILED) {
            // The drop message is shown only when no extra client keeps the call going.
            if (viewModel.additionalWebRtcClients.isEmpty()) {
                viewModel._callStatusMessage.value =
                    "Verbindung abgebrochen"
            }
            // The partner may not notice the drop itself, so it is told the call ended.
            viewModel._activeCallPartnerId.value?.let { viewModel.webSocketManager.sendMessage("call_end", it, emptyMap()) }
            viewModel.handlePrimaryPeerLost()
            return
        }
        if (state == WebRtcClient.CallState.ENDED &&
            viewModel.additionalWebRtcClients.isNotEmpty()
        ) {
            viewModel.handlePrimaryPeerLost()
            return
        }
        viewModel._callState.value = when (state) {
            WebRtcClient.CallState.CALLING -> MainViewModel.CallState.CALLING
            WebRtcClient.CallState.RINGING -> MainViewModel.CallState.RINGING
            WebRtcClient.CallState.CONNECTED -> MainViewModel.CallState.CONNECTED
            WebRtcClient.CallState.ENDED -> MainViewModel.CallState.ENDED
            WebRtcClient.CallState.IDLE -> MainViewModel.CallState.IDLE
            else -> MainViewModel.CallState.IDLE
        }

        // Memory info is refreshed for every mapped state except ENDED and IDLE.
        if (viewModel._callState.value != MainViewModel.CallState.ENDED &&
            viewModel._callState.value != MainViewModel.CallState.IDLE
        ) {
            viewModel.updateCallMemInfo()
        }

        when (state) {
            WebRtcClient.CallState.CALLING ->
                viewModel.requestRingback(viewModel.RINGBACK_PRIMARY)
            WebRtcClient.CallState.RINGING,
            WebRtcClient.CallState.CONNECTED,
            WebRtcClient.CallState.ENDED,
            WebRtcClient.CallState.IDLE,
            ->
                viewModel.releaseRingback(viewModel.RINGBACK_PRIMARY)
            else ->
                viewModel.releaseRingback(viewModel.RINGBACK_PRIMARY)
        }

        if (state == WebRtcClient.CallState.CONNECTED) {
            // The connect time is kept from the first connection only, so a later reconnect does
            // not reset it.
            if (!viewModel.callEverConnected) viewModel.callConnectedAtMs = System.currentTimeMillis()
            viewModel.callEverConnected = true
            viewModel.callTimeoutJob?.cancel()
            viewModel.callTimeoutJob = null
            if (viewModel.pendingGroupInvites.isNotEmpty()) {
                // The queue is copied and cleared before inviting, so inviteToCall can add to
                // pendingGroupInvites without disturbing this loop.
                val toInvite = viewModel.pendingGroupInvites.toList()
                viewModel.pendingGroupInvites.clear()
                for (uid in toInvite) viewModel.inviteToCall(uid)
            }
        }

        // Cleanup runs last, after the state is published and ringback is released.
        if (state == WebRtcClient.CallState.ENDED) viewModel.cleanupCall()
    }
}
