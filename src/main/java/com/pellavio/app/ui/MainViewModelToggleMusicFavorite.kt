/*
 * Flips a track's favorite flag on the server and caches the returned entry in the URL-keyed map.
 * Any failure, non-success response or empty body leaves the map unchanged.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.UserMusicFavoriteRequest
import kotlinx.coroutines.flow.update

suspend fun MainViewModel.runToggleMusicFavorite(
    musicUrl: String,
    title: String,
    artistName: String,
    playTimeSec: Int?
) {
    val id = ensureLibraryEntryId(musicUrl, title, artistName, playTimeSec) ?: return
    // A track missing from the map counts as not favorite, so the first toggle sends true.
    val newFav = !(_userMusicByUrl.value[musicUrl]?.favorit ?: false)
    try {
        val resp = apiService.setUserMusicFavorite(id, UserMusicFavoriteRequest(newFav))
        if (!resp.isSuccessful) return
        val stub = resp.body() ?: return
        _userMusicByUrl.update { map -> map + (stub.musicUrl to stub) }
    } catch (_: Exception) { }
}
