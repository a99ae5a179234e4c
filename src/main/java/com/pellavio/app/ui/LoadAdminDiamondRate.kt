/*
 * Fetches the admin diamond-to-euro rate with the stored token and stores it. Without a token it
 * returns silently, and exceptions are only logged.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** Lade den aktuellen Diamond-zu-Euro Kurs für Admin */
suspend fun MainViewModel.loadAdminDiamondRate() {
    try {
        val rawToken = tokenManager.getToken() ?: return
        val response = apiService.getAdminDiamondRate("Bearer $rawToken")
        if (response.isSuccessful) {
            // A successful response without a body sets the rate to 0.01.
            _diamondToEuroRate.value = response.body()?.diamondToEuroRate ?: 0.01
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadAdminDiamondRate fehlgeschlagen: ${e.message}")
    }
}
