package com.pellavio.app.ui

suspend fun MainViewModel.loadUserMusicLibrary() {
    try {
        val resp = apiService.getUserMusic()
        if (resp.isSuccessful) {
            val all = resp.body() ?: emptyList()
            // Only tracks outside any playlist, keyed by their URL
            val singlePieces = all.filter { it.playlistId == null }
            _userMusicByUrl.value = singlePieces.associateBy { it.musicUrl }
        }
    } catch (_: Exception) {}
    // Runs even after a failed request; playlists load in a separate coroutine.
    loadUserPlaylists()
}
