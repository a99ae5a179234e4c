/*
 * Sends a track's metadata to the server as one save request and reports the outcome through a
 * callback: the response body with a null error, or a null body with an error message.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.MusicResponse
import com.pellavio.app.data.network.SaveApiTrackRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Speichert einen Audius-API-Track am Server.
 */
fun MainViewModel.saveApiMusicTrack(
    audiusId: String,
    title: String,
    artist: String,
    coverUrl: String,
    streamUrl: String,
    duration: Int,
    onResult: (MusicResponse?, String?) -> Unit,
) {
    viewModelScope.launch {
        try {
            // The request runs on the IO dispatcher; the coroutine resumes afterwards on the view
            // model's scope.
            val response = withContext(Dispatchers.IO) {
                apiService.saveApiMusicTrack(
                    SaveApiTrackRequest(
                        audiusId,
                        title,
                        artist,
                        coverUrl,
                        streamUrl,
                        duration,
                    )
                )
            }
            // A status outside 200–299 is reported with its code, for example 404 gives
            // "API-Track-Speicherung fehlgeschlagen (404)".
            if (response.isSuccessful) {
                // Even on success the body may be null, so callers can receive two nulls.
                withContext(Dispatchers.Main) { onResult(response.body(), null) }
            } else {
                withContext(Dispatchers.Main) {
                    onResult(null, "API-Track-Speicherung fehlgeschlagen (${response.code()})")
                }
            }
        } catch (e: Exception) {
            // An exception without a message also passes two nulls, just like an empty successful
            // response.
            withContext(Dispatchers.Main) { onResult(null, e.message) }
        }
    }
}
