package com.pellavio.app.data.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

/**
 * Observer for setting the local answer (callee side).
 * On success hands the answer to the signaling callback.
 */
internal class AnswerSdpObserver(
    private val client: WebRtcClient,
    private val sdp: SessionDescription
) : SdpObserver {
    /**
     * The SDP sent on success comes from the constructor, because the set callback carries no
     * description.
     */
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        // The answer is sent only after it is set locally, so the peer never receives an answer
        // this side has not applied.
        client.signalingCallback.onLocalSdpReady(this.sdp.type.canonicalForm(), this.sdp.description)
        Timber.tag("LETHE_VIDEO").d("SDP answer created and set locally")
    }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) { Timber.tag("LETHE_VIDEO").e("SDP set failure: $error") }
}
