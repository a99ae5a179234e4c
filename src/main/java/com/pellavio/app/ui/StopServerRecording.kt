/*
 * Asks the backend to end a call recording with its id and duration in seconds; success shows a
 * toast, while any exception is only logged and never reaches the caller.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.RecordingStopRequest

import timber.log.Timber

/**
 * Beendet die Server-seitige Aufzeichnung und übergibt dabei die Dauer in Sekunden.
 */
internal suspend fun MainViewModel.stopServerRecording(recId: String, durationSec: Int) {
        try {
            apiService.stopCallRecording(
                RecordingStopRequest(recId, durationSec)
            )
            showCallToast("Aufzeichnung beendet – wird verarbeitet…")
        } catch (e: Exception) {
            Timber.tag("LETHE_REC").e(e, "stopCallRecording fehlgeschlagen")
        }
    }
