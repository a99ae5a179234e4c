/*
 * Removes the moderator role from a user and reports the result in the admin message; on success
 * only the cached search results are patched.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.removeModerator(userId: String) {
    try {
        val response = apiService.adminRemoveModerator(userId)
        if (response.isSuccessful) {
            _adminActionMessage.value = "Moderator-Rolle entfernt ✓"
            // Only the entry with a matching id gets isModerator false; if no entry matches, the
            // list keeps the same entries.
            _adminSearchResults.value = _adminSearchResults.value.map {
                if (it.id == userId) it.copy(isModerator = false) else it
            }
        } else {
            _adminActionMessage.value = "Fehler: ${response.code()}"
        }
    } catch (e: Exception) {
        _adminActionMessage.value = "Fehler: ${e.message}"
    }
}
