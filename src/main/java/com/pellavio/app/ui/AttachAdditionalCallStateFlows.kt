package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.webrtc.WebRtcClient

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Hört auf additionalClient.callState.
 * Bereinigt Ringback, Einladungs-Timeout-Job und entfernt Client aus Maps.
 * Beendet den Anruf (handlePrimaryPeerLost) wenn alle Clients weg UND der Primary-Peer bereits weg war.
 */
class AttachAdditionalCallStateFlows(
    private val client: WebRtcClient,
    private val viewModel: MainViewModel,
    private val userId: String
) {
    suspend fun run() {
        // Events from a client that no longer owns the userId slot are ignored, so a replaced
        // client cannot tear down its successor.
        client.callState.collect { state ->
            if (viewModel.additionalWebRtcClients[userId] !== client) return@collect
            when (state) {
                WebRtcClient.CallState.CALLING -> {
                    // Ringback starten
                    viewModel.requestRingback(userId)
                    // Einladungs-Timeout: 60 s warten bis Peer abhebt.
                    // Ohne Antwort wird die Einladung abgebrochen.
                    viewModel.inviteTimeoutJobs.remove(userId)?.cancel()
                    // The older job was cancelled just above, so at most one timeout runs per
                    // userId.
                    viewModel.inviteTimeoutJobs[userId] = viewModel.viewModelScope.launch {
                        delay(60_000)
                        // Nur wenn der Client noch derselbe wie beim Job-Start ist prüfen
                        val currentClient = viewModel.additionalWebRtcClients[userId]
                        // Rechecked after the delay: the client may have been replaced or
                        // connected in the meantime.
                        if (currentClient === client &&
                            client.callState.value != WebRtcClient.CallState.CONNECTED
                        ) {
                            Timber.tag("LETHE_VIDEO").w("Einladungs-Timeout für $userId – breche ab")
                            viewModel.cancelInvite(userId)
                        }
                    }
                }
                WebRtcClient.CallState.CONNECTED -> {
                    // Connecting ends the invite phase, so the pending timeout must not fire.
                    viewModel.inviteTimeoutJobs.remove(userId)?.cancel()
                    viewModel.releaseRingback(userId)
                }
                WebRtcClient.CallState.ENDED, WebRtcClient.CallState.ICE_FAILED -> {
                    viewModel.inviteTimeoutJobs.remove(userId)?.cancel()
                    viewModel.releaseRingback(userId)
                    // Removed from the map before the emptiness check below, so the last client to
                    // leave can trigger cleanup.
                    viewModel.additionalWebRtcClients.remove(userId)
                    viewModel._additionalParticipants.value =
                        viewModel._additionalParticipants.value.toMutableMap().apply { remove(userId) }
                    client.dispose()
                    // As for the primary peer: the participant may not notice the drop itself, so it is told the call ended.
                    if (state == WebRtcClient.CallState.ICE_FAILED) viewModel.webSocketManager.sendMessage("call_end", userId, emptyMap())
                    if (viewModel.primaryPeerLost && viewModel.additionalWebRtcClients.isEmpty()) {
                        // Anruf beenden, falls Primärpeer bereits weg war und niemand mehr da ist.
                        viewModel.handlePrimaryPeerLost()
                    }
                }
                else -> {}
            }
        }
    }
}
