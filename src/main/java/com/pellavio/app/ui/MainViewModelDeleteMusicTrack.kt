/*
 * Deletes a music track on the server and reports the outcome once, through onResult on the main
 * thread; no local list changes here.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspending I/O for [MainViewModel.deleteMusicTrack]. */
internal suspend fun MainViewModel.deleteMusicTrackSuspend(
    trackId: String,
    onResult: (success: Boolean, error: String) -> Unit
) {
    try {
        // The call runs on the IO dispatcher so the calling thread is not blocked.
        val response = withContext(Dispatchers.IO) {
            apiService.deleteMusicTrack(trackId)
        }
        if (response.isSuccessful) {
            withContext(Dispatchers.Main) {
                onResult(true, "")
            }
        } else {
            withContext(Dispatchers.Main) {
                onResult(false, "Titel konnte nicht gelöscht werden: ${response.code()}")
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // Exceptions also give false; a null message falls back to the fixed text.
            onResult(false, e.message ?: "Titel konnte nicht gelöscht werden.")
        }
    }
}
