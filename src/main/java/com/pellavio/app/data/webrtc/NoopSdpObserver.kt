/*
 * Runs a given action once a description is set, logs set failures, and ignores create results, so
 * it fits calls that set a description rather than create one.
 */
package com.pellavio.app.data.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

internal class NoopSdpObserver(
    private val onSetSuccess: () -> Unit
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() { onSetSuccess.invoke() }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) { Timber.tag("LETHE_VIDEO").e("SDP set failure: $error") }
}
