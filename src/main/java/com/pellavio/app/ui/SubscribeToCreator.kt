/*
 * Calls the subscribe endpoint for a creator and reports the result as (success, message) through
 * onResult on the main dispatcher. On success the returned balance is written into the cached
 * user, in userDao and in _currentUser.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/** Bucht ein Abo beim Creator und aktualisiert das lokale Guthaben. */
suspend fun MainViewModel.subscribeToCreator(creatorId: String, onResult: (Boolean, String) -> Unit) {
    try {
        val response = apiService.subscribeToCreator(creatorId)
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()?.string() ?: ""
            // The message comes from the JSON "detail" field if it is not blank; otherwise "Fehler
            // <code>" is used. If the body is not JSON, the raw body text is used, or the code if
            // the body is blank: a 402 with an empty body gives "Fehler 402".
            val parsed = try {
                JSONObject(errorBody).optString("detail", "")
                    .takeIf { it.isNotBlank() } ?: "Fehler ${response.code()}"
            } catch (_: Exception) { if (errorBody.isNotBlank()) errorBody else "Fehler ${response.code()}" }
            withContext(Dispatchers.Main) { onResult(false, parsed) }
            return
        }
        val body = response.body()
        if (body != null && body.success) {
            // Lokales Guthaben aktualisieren
            val currentUser = _currentUser.value
            if (currentUser != null) {
                val updated = currentUser.copy(styx = body.newBalance)
                // With no cached user nothing is saved locally, but success is still reported.
                userDao.insertUser(updated)
                _currentUser.value = updated
            }
            withContext(Dispatchers.Main) { onResult(true, body.message ?: "Abo erfolgreich") }
        } else {
            // A 2xx response with a null body or success false also counts as a failure.
            withContext(Dispatchers.Main) { onResult(false, "Abo fehlgeschlagen") }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("subscribeToCreator fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onResult(false, e.message ?: "Unbekannter Fehler") }
    }
}
