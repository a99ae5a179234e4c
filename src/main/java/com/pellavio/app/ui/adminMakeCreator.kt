/*
 * Grants creator status via the admin API; on success the matching search result is copied with
 * isCreator set, while failures put the HTTP code or exception message in the action message.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.adminMakeCreator(userId: String) {
    try {
        val response = apiService.adminMakeCreator(userId)
        if (response.isSuccessful) {
            _adminActionMessage.value = "User ist jetzt Creator ✓"
            _adminSearchResults.value = _adminSearchResults.value.map {
                if (it.id == userId) it.copy(isCreator = true) else it
            }
        } else {
            _adminActionMessage.value = "Fehler: ${response.code()}"
        }
    } catch (e: Exception) {
        _adminActionMessage.value = "Fehler: ${e.message}"
    }
}
