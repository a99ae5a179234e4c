/*
 * Sends an admin edit for one user through apiService and stores a status text in
 * _adminEditUserMessage. It reports success or failure to onDone on the main dispatcher.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.AdminUpdateUserRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.adminUpdateUserCoroutine(
    userId: String,
    request: AdminUpdateUserRequest,
    onDone: (Boolean, String) -> Unit
) {
    try {
        val response = apiService.adminUpdateUser(userId, request)
        if (response.isSuccessful) {
            _adminEditUserMessage.value = "Gespeichert ✓"
            // The user's details are reloaded only after a successful save, so the editor shows
            // what the server stored.
            adminLoadUserDetails(userId)
            withContext(Dispatchers.Main) {
                onDone(true, "Gespeichert ✓")
            }
        } else {
            // Uses the error body text when present, else the HTTP status code, giving for example
            // "Fehler: 404".
            val error = "Fehler: ${response.errorBody()?.string() ?: response.code()}"
            _adminEditUserMessage.value = error
            withContext(Dispatchers.Main) {
                onDone(false, error)
            }
        }
    } catch (e: Exception) {
        // Thrown exceptions reach onDone the same way as an HTTP failure.
        val error = "Fehler: ${e.message}"
        _adminEditUserMessage.value = error
        withContext(Dispatchers.Main) {
            onDone(false, error)
        }
    }
}
