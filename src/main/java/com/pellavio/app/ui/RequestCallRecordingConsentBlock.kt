package com.pellavio.app.ui

import kotlinx.coroutines.delay

/**
 * Wartet auf die Zustimmung zur Anrufaufzeichnung und bricht die Anfrage ohne Antwort ab.
 */
suspend fun MainViewModel.requestCallRecordingConsentBlock() {
        delay(30_000) // 30s Timeout
        // Acts only if the request is still open. An answer or a started recording leaves the
        // state untouched.
        if (_recordingConsentPending.value && !_isCallRecording.value) {
            _recordingConsentPending.value = false
            showCallToast("Keine Antwort auf die Aufzeichnungs-Anfrage")
        }
    }
