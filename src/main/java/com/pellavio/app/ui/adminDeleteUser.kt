/*
 * Deletes a user via the admin API and reports the result in the admin action message.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.adminDeleteUser(userId: String) {
    try {
        val response = apiService.adminDeleteUser(userId)
        if (response.isSuccessful) {
            _adminActionMessage.value = "User gelöscht ✓"
            // Removes that user from the current search results without searching again.
            _adminSearchResults.value = _adminSearchResults.value.filter { it.id != userId }
        } else {
            _adminActionMessage.value = "Fehler: ${response.code()}"
        }
    } catch (e: Exception) {
        _adminActionMessage.value = "Fehler: ${e.message}"
    }
}
