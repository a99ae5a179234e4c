package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Aufnahme-Knopf der Anruf-Screens: startet die Server-Aufzeichnung des laufenden Anrufs (der Partner
 * erfährt es und veröffentlicht seinen Teil) oder beendet die eigene wieder. Eine Aufzeichnung, die
 * der Partner gestartet hat, beendet nur er.
 */
fun MainViewModel.toggleCallRecording() {
    val partnerId = _activeCallPartnerId.value ?: return
    val client = webRtcClient ?: return
    val recordingId = activeRecordingId
    if (recordingId != null && !isRecordingStarter) return
    viewModelScope.launch {
        if (recordingId == null) {
            serverRecordingStart(partnerId, activeCallType.value, false, this@toggleCallRecording, client)
            return@launch
        }
        val publisher = whipPublisher
        whipPublisher = null
        activeRecordingId = null
        _isCallRecording.value = false
        publisher?.stop()
        notifyPartnerRecording(false, recordingId, null, null)
        stopServerRecording(recordingId, ((System.currentTimeMillis() - recordingStartMs) / 1000).toInt())
    }
}
