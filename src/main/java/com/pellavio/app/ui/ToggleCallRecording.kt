package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Aufnahme-Knopf der Anruf-Screens: fragt den Partner um Zustimmung ("call_recording_request"; erst
 * seine Zustimmung startet die Server-Aufzeichnung, er erfährt es und veröffentlicht seinen Teil) oder
 * beendet die eigene wieder. Eine Aufzeichnung, die der Partner gestartet hat, beendet nur er.
 */
fun MainViewModel.toggleCallRecording() {
    val partnerId = _activeCallPartnerId.value ?: return
    if (webRtcClient == null) return
    val recordingId = activeRecordingId
    if (recordingId != null && !isRecordingStarter) return
    if (recordingId == null) {
        webSocketManager.sendMessage("call_recording_request", partnerId, emptyMap())
        showCallToast("Zustimmung zur Aufzeichnung angefragt")
        return
    }
    viewModelScope.launch {
        val publisher = whipPublisher
        whipPublisher = null
        activeRecordingId = null
        _isCallRecording.value = false
        publisher?.stop()
        notifyPartnerRecording(false, recordingId, null, null)
        stopServerRecording(recordingId, ((System.currentTimeMillis() - recordingStartMs) / 1000).toInt())
    }
}

/** Antwort auf die Aufzeichnungs-Anfrage des Partners, aus dem Dialog der Anruf-Screens. */
fun MainViewModel.answerCallRecordingRequest(accept: Boolean) {
    val partnerId = _activeCallPartnerId.value ?: return
    _recordingConsentPending.value = false
    recordingConsentGiven = accept
    webSocketManager.sendMessage("call_recording_consent", partnerId, mapOf("accepted" to accept))
}
