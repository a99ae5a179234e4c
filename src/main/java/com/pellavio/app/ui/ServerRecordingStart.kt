/*
 * Starts a server-side call recording by asking the backend for one and storing its id, starter
 * flag and start time on the model. It then publishes the local camera and microphone tracks over
 * WHIP to this side's path, marks the call as recording and sends the partner its own path. Any
 * exception ends with an error toast.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.RecordingStartRequest
import com.pellavio.app.data.webrtc.WebRtcClient
import com.pellavio.app.data.webrtc.WhipPublisher
import timber.log.Timber

/**
 * Server-Aufzeichnung: Backend liefert die WHIP-Endpunkte. Wir pushen unsere
 * eigene Mic+Kamera per WHIP an den eigenen Pfad; der Partner erhaelt seinen
 * Pfad ueber notifyPartnerRecording.
 */
internal suspend fun serverRecordingStart(
    partnerId: String,
    callType: String,
    allowPartnerDownload: Boolean,
    model: MainViewModel,
    client: WebRtcClient
) {
    try {
        val req = RecordingStartRequest(partnerId, callType, allowPartnerDownload)
        val hr = model.apiService.startCallRecording(req)
        // An unsuccessful HTTP status and an empty body both count as failure.
        val body = if (hr.isSuccessful) hr.body() else null
        if (body == null) {
            model.showCallToast("Aufzeichnung konnte nicht gestartet werden")
            return
        }
        model.activeRecordingId = body.recordingId
        model.isRecordingStarter = true
        model.recordingStartMs = System.currentTimeMillis()
        // Eigener Pfad = der, der die Aufzeichnung ausloest (wir selbst)
        val ownWhipUrl = "${body.whipBase}/${body.selfPath}/whip"
        val publisher = WhipPublisher()
        model.whipPublisher = publisher
        val ok = publisher.start(ownWhipUrl, client.currentLocalVideoTrack, client.currentLocalAudioTrack)
        // A failed publish is only logged; the recording is still marked active and the partner
        // notified.
        if (!ok) Timber.tag("LETHE_REC").w("WHIP-Publish (self) fehlgeschlagen")
        model._isCallRecording.value = true
        model.notifyPartnerRecording(true, body.recordingId, body.partnerPath, body.whipBase)
        model.showCallToast("Aufzeichnung gestartet")
    } catch (e: Exception) {
        // Fields already set on the model, such as the recording id, stay set here.
        Timber.tag("LETHE_REC").e(e, "startServerRecording fehlgeschlagen")
        model.showCallToast("Aufzeichnung konnte nicht gestartet werden")
    }
}
