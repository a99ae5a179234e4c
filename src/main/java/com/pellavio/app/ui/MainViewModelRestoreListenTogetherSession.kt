/*
 * Loads an active listen-together session for a partner from the server into the view model's
 * state flows. It returns without changes on a failed response, an empty body, an inactive session
 * or a missing track URL, and it only logs exceptions.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.restoreListenTogetherSession(partnerId: String) {
    try {
        val resp = apiService.getListenTogetherSession(partnerId)
        if (!resp.isSuccessful) return
        val body = resp.body() ?: return
        if (!body.active || body.currentTrackUrl == null) return

        // Only the URL and title come from the server, and a missing title becomes "". The
        // remaining fields get placeholder values.
        _listenTogetherTrack.value = MainViewModel.ListenTogetherTrack(
            body.currentTrackUrl,
            body.currentTrackTitle ?: "",
            "",
            null,
            0L
        )
        _listenTogetherIsPlaying.value = body.isPlaying
        _listenTogetherPosition.value  = body.positionMs
        _listenTogetherChatId.value    = partnerId
        // The active flag is set last, after the track, playback state and chat id are in place.
        _listenTogetherActive.value    = true

        Timber.tag("LETHE_LISTEN").d("Session wiederhergestellt: ${body.currentTrackTitle} @ ${body.positionMs}ms")
    } catch (e: Exception) {
        Timber.tag("LETHE_LISTEN").w("Session-Restore fehlgeschlagen: ${e.message}")
    }
}
