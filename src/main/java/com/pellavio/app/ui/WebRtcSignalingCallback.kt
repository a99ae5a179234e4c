/*
 * Forwards WebRTC data channel signaling from the channel manager to a peer over the view model's
 * WebSocket, sending one message per local SDP or ICE candidate.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRTCDataChannelManager
import timber.log.Timber

class WebRtcSignalingCallback(
    private val viewModel: MainViewModel
) : WebRTCDataChannelManager.SignalingCallback {
    override fun onLocalSdpReady(peerId: String, type: String, sdp: String) {
        // Any type other than "offer" is sent as an answer, e.g. "answer" becomes
        // webrtc_dc_answer.
        val msgType = if (type == "offer") "webrtc_dc_offer" else "webrtc_dc_answer"
        viewModel.webSocketManager.sendMessage(msgType, peerId, mapOf("sdp" to sdp, "type" to type))
        Timber.tag("LETHE_P2P_DC").d("Local SDP ($type) sent to $peerId via WS")
    }
    override fun onIceCandidateReady(peerId: String, sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        // Candidate fields use snake_case keys, and the line index stays an Int.
        viewModel.webSocketManager.sendMessage("webrtc_dc_ice", peerId, mapOf(
            "sdp_mid" to sdpMid,
            "sdp_m_line_index" to sdpMLineIndex,
            "candidate" to candidate
        ))
    }
}
