/*
 * Converts the shared playlist into saved track records and posts them under the chat id;
 * exceptions are logged, not rethrown.
 */
package com.pellavio.app.ui

import android.util.Log
import com.pellavio.app.data.network.SavePlaylistRequest
import com.pellavio.app.data.network.SavedPlaylistTrack

internal suspend fun MainViewModel.saveListenTogetherPlaylist(
    playlist: List<MainViewModel.ListenTogetherTrack>,
    chatId: String
) {
    try {
        // Field names change here: cover becomes coverUrl and duration becomes durationMs; an
        // empty playlist sends an empty track list.
        val request = SavePlaylistRequest(
            tracks = playlist.map { track ->
                SavedPlaylistTrack(
                    url = track.url,
                    title = track.title,
                    artist = track.artist,
                    coverUrl = track.cover,
                    durationMs = track.duration
                )
            }
        )
        apiService.saveListenTogetherPlaylist(chatId, request)
    } catch (e: Exception) {
        Log.e("ListenTogether", "Playlist speichern fehlgeschlagen: ${e.message}")
    }
}
