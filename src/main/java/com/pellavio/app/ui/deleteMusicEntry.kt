/*
 * Deletes one saved music entry on the server and, only on a successful response, mirrors the
 * removal in cached state: entries without a playlist leave the URL-keyed map, and playlist
 * entries leave their playlist's track list.
 */
package com.pellavio.app.ui

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.UserMusicResponse
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun MainViewModel.deleteMusicEntry(entry: UserMusicResponse) {
    viewModelScope.launch {
        try {
            val res = apiService.deleteUserMusic(entry.id)
            if (res.isSuccessful) {
                if (entry.playlistId == null) {
                    _userMusicByUrl.update { it - entry.musicUrl }
                } else {
                    _playlistTracks.update { map ->
                        val list = map[entry.playlistId] ?: return@update map
                        map + (entry.playlistId to list.filter { it.id != entry.id })
                    }
                    // Playlists are reloaded only for playlist entries.
                    loadUserPlaylists()
                }
            }
        } catch (e: Exception) {
            // A non-successful response is not logged and leaves the caches untouched.
            Log.e("MainViewModel", "Failed to delete music entry ${entry.id}", e)
        }
    }
}
