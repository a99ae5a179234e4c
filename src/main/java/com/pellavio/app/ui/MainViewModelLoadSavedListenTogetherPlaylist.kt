/*
 * Loads a chat's saved Listen Together playlist and, when it has tracks, stores the chat id and
 * the tracks in view model state; failures are only logged.
 */
package com.pellavio.app.ui

import android.util.Log

suspend fun MainViewModel.loadSavedListenTogetherPlaylist(chatId: String) {
    try {
        val response = apiService.getListenTogetherPlaylist(chatId)
        if (response.isSuccessful) {
            val playlist = response.body()
            val tracks = playlist?.tracks
            // A missing or empty track list keeps the previous chat id and playlist.
            if (!tracks.isNullOrEmpty()) {
                _savedListenTogetherChatId.value = chatId
                _savedListenTogetherPlaylist.value = tracks.map { t ->
                    MainViewModel.ListenTogetherTrack(toAbsoluteUrl(t.url), t.title, t.artist, t.cover, t.duration)
                }
            }
        }
    } catch (e: Exception) { Log.e("ListenTogether", "Playlist laden fehlgeschlagen: ${e.message}") }
}
