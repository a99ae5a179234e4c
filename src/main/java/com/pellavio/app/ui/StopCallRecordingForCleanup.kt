/*
 * Asks the server to finalize a call recording, passing the recording identifier and its duration
 * in seconds.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.RecordingStopRequest

import timber.log.Timber

suspend fun MainViewModel.stopCallRecordingForCleanup(recToFinalize: String, durationSec: Int) {
    try {
        apiService.stopCallRecording(RecordingStopRequest(recToFinalize, durationSec))
    } catch (e: Exception) {
        // Exceptions are logged and not rethrown, so cleanup can go on.
        Timber.tag("LETHE_REC").e(e, "stopCallRecording (cleanupCall) fehlgeschlagen")
    }
}
