/*
 * Mirrors each remote video track into the view model; only while this client is still the primary
 * one are non-null tracks also forwarded to all additional clients.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient

class AttachWebRtcRemoteVideoFlows(
    private val client: WebRtcClient,
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        client.remoteVideoTrackFlow.collect { track ->
            viewModel._remoteVideoTrack.value = track
            // Video- und Audio-Tracks an alle aktiven Gruppen-Teilnehmer weiterleiten.
            // Nur wenn dies der primäre Client ist
            if (track != null && viewModel.webRtcClient === client) {
                // Without an active call partner id, the track is stored but not forwarded.
                val convId = viewModel._activeCallPartnerId.value ?: return@collect
                val audio = client.currentRemoteAudioTrack
                viewModel.additionalWebRtcClients.forEach { (_, additionalClient) ->
                    additionalClient.addForwardedTracks(track, audio, convId)
                }
            }
        }
    }
}
