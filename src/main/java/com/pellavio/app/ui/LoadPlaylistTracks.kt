package com.pellavio.app.ui

import kotlinx.coroutines.flow.update

// Lädt die Tracks einer Playlist und legt sie unter der Playlist-ID ab; Fehler werden ignoriert.
internal class LoadPlaylistTracks(private val model: MainViewModel, private val playlistId: String) {
    suspend fun run() {
        try {
            val response = model.apiService.getUserMusic(false, playlistId)
            if (response.isSuccessful) {
                // Adds or replaces only this playlist's entry; a null body stores an empty list.
                model._playlistTracks.update { it + (playlistId to (response.body() ?: emptyList())) }
            }
        } catch (e: Exception) {}
    }
}
