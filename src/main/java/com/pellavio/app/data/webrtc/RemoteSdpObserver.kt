/*
 * Reacts to a remote description being applied: it marks the client as ready, releases queued ICE
 * candidates, then either answers an offer or ends negotiation.
 */
package com.pellavio.app.data.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

/** Callback for remote description setting. */
internal class RemoteSdpObserver(
    private val typeName: String,
    private val client: WebRtcClient,
    private val sdpType: SessionDescription.Type
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        Timber.tag("LETHE_VIDEO").d("Remote SDP set ($typeName)")
        // Candidates are flushed only after the remote description is set, since WebRTC rejects
        // ICE candidates added before one exists.
        client.remoteDescSet = true
        client.flushPendingCandidates()
        // An incoming offer needs a local answer; any other type, such as the peer's answer, ends
        // negotiation here.
        if (sdpType == SessionDescription.Type.OFFER) {
            client.createAnswer()
        } else {
            client.onNegotiationComplete()
        }
    }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) { Timber.tag("LETHE_VIDEO").e("SDP set failure: $error") }
}
