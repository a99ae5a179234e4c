/*
 * Adds a track to a user playlist once it has a library entry, then reloads the playlist list and,
 * when an existing playlist id was given, that playlist's tracks.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.UserMusicPlaylistRequest

internal suspend fun MainViewModel.runAddMusicToPlaylist(
    url: String,
    title: String,
    artist: String,
    playTimeSec: Int?,
    playlistId: String?,
    playlistName: String?,
) {
    // A null entry id ends the call before any request is sent.
    val libraryId = ensureLibraryEntryId(url, title, artist, playTimeSec) ?: return
    try {
        val r = apiService.addUserMusicToPlaylist(
            libraryId,
            UserMusicPlaylistRequest(
                playlistId = playlistId,
                playlistName = playlistName,
            ),
        )
        if (r.isSuccessful) {
            loadUserPlaylists()
            if (playlistId != null) loadPlaylistTracks(playlistId)
        }
    } catch (_: Exception) {
    }
}
