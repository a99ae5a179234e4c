/*
 * Changes the password while the loading flag is set. On success, the returned token replaces the
 * stored token and the cached user; every outcome sets a status message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ChangePasswordRequest

internal suspend fun MainViewModel.changePassword(currentPassword: String, newPassword: String) {
    _isLoading.value = true
    try {
        val response = apiService.changePassword(ChangePasswordRequest(currentPassword, newPassword))
        if (response.isSuccessful && response.body() != null) {
            // Neues Token speichern und lokalen Nutzer damit aktualisieren
            val tokenResponse = response.body()!!
            tokenManager.saveToken(tokenResponse.accessToken, tokenResponse.userId)
            val updatedUser = _currentUser.value?.copy(authToken = tokenResponse.accessToken)
            // With no current user the new token is still saved, but no user row is written.
            if (updatedUser != null) {
                userDao.insertUser(updatedUser)
                _currentUser.value = updatedUser
            }
            _statusMessage.value = "Passwort erfolgreich geändert."
        } else {
            val error = response.errorBody()?.string() ?: "Unbekannter Fehler"
            _statusMessage.value = "Fehler: $error"
        }
    } catch (e: Exception) {
        _statusMessage.value = "Netzwerkfehler: ${e.message}"
    } finally {
        _isLoading.value = false
    }
}
