package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prueft ob ein Abo fuer den Creator besteht und liefert das Ergebnis
 * auf dem Main-Thread per Callback zurueck (bei Fehler false).
 */
suspend fun MainViewModel.checkSubscription(creatorId: String, onResult: (Boolean) -> Unit) {
    try {
        val response = apiService.checkSubscription(creatorId)
        // A failed response has a null body, so it reports false.
        val isSubscribed = response.body()?.isSubscribed ?: false
        withContext(Dispatchers.Main) {
            onResult(isSubscribed)
        }
    } catch (_: Exception) {
        // The callback runs exactly once on Main, even on failure.
        withContext(Dispatchers.Main) {
            onResult(false)
        }
    }
}
