/*
 * Publishes the local video and audio tracks over WHIP for a recording the partner asked for,
 * first storing the publisher, recording id, start time and a non-starter flag on the view model,
 * then logging whether publishing succeeded.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient
import com.pellavio.app.data.webrtc.WhipPublisher
import timber.log.Timber

internal suspend fun MainViewModel.startPartnerRequestedRecording(
    whipBase: String, myPath: String, recordingId: String, client: WebRtcClient
) {
    // Base `b` and path `p` give `b/p/whip`.
    val whipUrl = "$whipBase/$myPath/whip"
    val publisher = WhipPublisher()
    whipPublisher = publisher
    activeRecordingId = recordingId
    isRecordingStarter = false
    recordingStartMs = System.currentTimeMillis()
    val ok = publisher.start(
        whipUrl,
        client.getCurrentLocalVideoTrack(),
        client.getCurrentLocalAudioTrack()
    )
    Timber.tag("LETHE_REC").i("Partner-Recording WHIP ${if (ok) "OK" else "FEHLER"}: $whipUrl")
}
