package com.pellavio.app.ui

import android.util.Log
import com.pellavio.app.data.network.UserMusicSaveRequest
import kotlinx.coroutines.flow.update

/** Speichert einen Titel in der Musikbibliothek des Nutzers und übernimmt die Antwort in den lokalen Zustand. */
suspend fun MainViewModel.saveMusicToLibrary(
    url: String,
    title: String,
    artist: String,
    playTimeSec: Int?
) {
    try {
        val res = apiService.saveUserMusic(
            UserMusicSaveRequest(url, title, artist, playTimeSec)
        )
        // Failed responses and empty bodies leave the local state unchanged. The entry is keyed by
        // the musicUrl from the response, not the requested url.
        if (res.isSuccessful) {
            res.body()?.let { saved ->
                _userMusicByUrl.update { it + (saved.musicUrl to saved) }
            }
        }
    } catch (e: Exception) {
        Log.e("MainViewModel", "saveMusicToLibrary failed for $url", e)
    }
}
