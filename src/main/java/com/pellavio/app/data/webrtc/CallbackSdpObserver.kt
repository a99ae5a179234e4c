/*
 * Adapts WebRTC's SDP observer to a lambda: a successful create passes the description on, while
 * failures are only logged and set events are ignored.
 */
package com.pellavio.app.data.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

/** Simple SdpObserver that forwards the created SDP to a callback. */
internal class CallbackSdpObserver(
    private val onSuccess: (SessionDescription) -> Unit
) : SdpObserver {
    /**
     * A null description is dropped silently, so onSuccess never runs and nothing is logged.
     */
    override fun onCreateSuccess(sdp: SessionDescription?) { sdp?.let(onSuccess) }
    override fun onCreateFailure(error: String?) { Timber.tag("LETHE_VIDEO").e("SDP create failure: $error") }
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) { Timber.tag("LETHE_VIDEO").e("SDP set failure: $error") }
}
