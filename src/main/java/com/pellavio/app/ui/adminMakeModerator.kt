/*
 * Grants moderator status via the admin API; on success the matching search result is copied with
 * isModerator set, while failures put the HTTP code or exception message in the action message.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.adminMakeModerator(userId: String) {
    try {
        val response = apiService.adminMakeModerator(userId)
        if (response.isSuccessful) {
            _adminActionMessage.value = "User ist jetzt Moderator ✓"
            _adminSearchResults.value = _adminSearchResults.value.map {
                if (it.id == userId) it.copy(isModerator = true) else it
            }
        } else {
            _adminActionMessage.value = "Fehler: ${response.code()}"
        }
    } catch (e: Exception) {
        _adminActionMessage.value = "Fehler: ${e.message}"
    }
}
