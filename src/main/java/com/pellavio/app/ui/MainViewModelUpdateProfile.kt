/*
 * Sends a trimmed display name to the server. On a successful response with a body, it copies the
 * returned name into the cached user, the local user table and the in-memory state, and reports
 * each outcome as a status message.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.UpdateProfileRequest
import kotlinx.coroutines.launch

fun MainViewModel.updateProfile(name: String) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            val resp = apiService.updateProfile(UpdateProfileRequest(name = name.trim()))
            if (resp.isSuccessful && resp.body() != null) {
                val currentUser = _currentUser.value
                if (currentUser != null) {
                    val updated = currentUser.copy(name = resp.body()!!.name)
                    userDao.insertUser(updated)
                    _currentUser.value = updated
                }
                _statusMessage.value = "Profil aktualisiert."
            } else {
                _statusMessage.value = "Fehler beim Speichern."
            }
        } catch (e: Exception) {
            _statusMessage.value = "Netzwerkfehler: ${e.message}"
        } finally {
            // Clears the loading flag on every path, including exceptions.
            _isLoading.value = false
        }
    }
}
