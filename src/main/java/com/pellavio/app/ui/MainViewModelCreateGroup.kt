package com.pellavio.app.ui

import com.pellavio.app.data.network.GroupCreateRequest

/**
 * Results reach the caller only through _statusMessage. Nothing is returned and no callback is
 * made.
 */
internal suspend fun MainViewModel.createGroup(name: String, memberIds: List<String>) {
    try {
        val response = apiService.createGroup(
            GroupCreateRequest(name, memberIds)
        )
        if (response.isSuccessful) {
            _statusMessage.value = "Gruppe '$name' wird eingerichtet…"
        } else {
            _statusMessage.value = "Fehler beim Erstellen der Gruppe."
        }
    } catch (e: Exception) {
        _statusMessage.value = "Netzwerkfehler: ${e.message}"
    }
}
