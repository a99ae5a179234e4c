/*
 * Sends the three optional creator fields in one request and reloads the creator profile after a
 * successful response. The outcome goes to onResult on the main dispatcher, and exceptions are
 * logged and reported as false.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorSettingsRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Aktualisiert Creator-Einstellungen auf dem Server und lädt danach das
 * Creator-Profil neu. Ruft onResult mit Erfolg/Misserfolg auf.
 */
internal suspend fun MainViewModel.updateCreatorSettings(
    subscriptionPrice: Int?,
    bio: String?,
    username: String?,
    onResult: (Boolean) -> Unit
) {
    try {
        val response = apiService.updateCreatorSettings(
            CreatorSettingsRequest(subscriptionPrice = subscriptionPrice, bio = bio, username = username)
        )
        if (response.isSuccessful) {
            // If this reload throws, the catch below reports false even though the server accepted
            // the save.
            loadCreatorProfile()
            withContext(Dispatchers.Main) { onResult(true) }
        } else {
            withContext(Dispatchers.Main) { onResult(false) }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("updateCreatorSettings fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onResult(false) }
    }
}
