/*
 * Loads liked sparks from the API and passes a successful response to applyLikedSparks on the main
 * thread; exceptions are only logged.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun MainViewModel.loadLikedSparksBody() {
    try {
        val response = apiService.getLikedSparks()
        // Unsuccessful responses are dropped without logging.
        if (response.isSuccessful) {
            withContext(Dispatchers.Main) { applyLikedSparks(response) }
        }
    } catch (e: Exception) { Timber.tag("MainViewModel").e("loadLikedSparks: ${e.message}") }
}
