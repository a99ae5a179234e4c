/*
 * Sends edited track metadata to the server in a coroutine on the view model scope, then reports
 * the outcome through onResult on the main thread. The callback gets either the response body with
 * no error, or null with an error text.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.MusicResponse
import com.pellavio.app.data.network.MusicUpdateRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Aktualisiert die Track-Metadaten.
 *
 * Blank-Werte werden als null gesendet.
 */
internal fun MainViewModel.updateMusicTrack(
    artist: String?,
    songTitle: String?,
    year: String?,
    lyrics: String?,
    producer: String?,
    previewOffsetSec: Int,
    isPreRelease: Boolean?,
    trackId: String,
    onResult: (MusicResponse?, String?) -> Unit
) {
    viewModelScope.launch {
        try {
            // Blank fields are sent as null, so a year of "  " clears nothing locally but goes out
            // as null.
            val req = MusicUpdateRequest(
                artist = artist?.takeIf { it.isNotBlank() },
                songTitle = songTitle?.takeIf { it.isNotBlank() },
                year = year?.takeIf { it.isNotBlank() },
                lyrics = lyrics?.takeIf { it.isNotBlank() },
                producer = producer?.takeIf { it.isNotBlank() },
                previewOffsetSec = previewOffsetSec,
                isPreRelease = isPreRelease
            )
            val res = withContext(Dispatchers.IO) { apiService.updateMusicTrack(trackId, req) }
            if (res.isSuccessful) {
                withContext(Dispatchers.Main) { onResult(res.body(), null) }
            } else {
                // A 404 reply, for example, yields "Aktualisierung fehlgeschlagen (404)".
                withContext(Dispatchers.Main) { onResult(null, "Aktualisierung fehlgeschlagen (${res.code()})") }
            }
        } catch (e: Exception) {
            // e.message may be null, so the callback can receive (null, null).
            withContext(Dispatchers.Main) { onResult(null, e.message) }
        }
    }
}
