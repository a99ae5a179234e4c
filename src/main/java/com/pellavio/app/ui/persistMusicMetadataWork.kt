/*
 * Saves a track's url, title, artist and play time to the server and, on success, adds the
 * server's copy to the music map.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.UserMusicSaveRequest
import kotlinx.coroutines.flow.update

/** Fire-and-forget server save for music metadata. */
suspend fun persistMusicMetadataWork(
    model: MainViewModel,
    url: String,
    title: String,
    artist: String,
    playTimeSec: Int?,
) {
                    try {
                        val resp = model.apiService.saveUserMusic(UserMusicSaveRequest(url, title, artist, playTimeSec))
                        // The entry is keyed by the returned musicUrl, not the url passed in, and
                        // replaces any existing entry; failures leave the map unchanged.
                        if (resp.isSuccessful) resp.body()?.let { saved ->
                            model._userMusicByUrl.update { it + (saved.musicUrl to saved) }
                        }
                    } catch (_: Exception) {
                        /* best-effort */
                    }
}
