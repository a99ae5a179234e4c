package com.pellavio.app.data.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

/** Observer for setting the local offer; on success hands the offer to the signaling callback. */
internal class OfferSdpObserver(
    private val client: WebRtcClient,
    private val sdp: SessionDescription
) : SdpObserver {
    /**
     * The SDP sent on success comes from the constructor, because the set callback carries no
     * description.
     */
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        // The offer is sent only after it is set locally, so the peer never receives an offer this
        // side has not applied.
        client.signalingCallback.onLocalSdpReady(this.sdp.type.canonicalForm(), this.sdp.description)
        Timber.tag("LETHE_VIDEO").d("SDP offer created and set locally")
    }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) { Timber.tag("LETHE_VIDEO").e("SDP set failure: $error") }
}
