/*
 * Blocks a user via the admin API and reports the outcome in the admin action message.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.runAdminBlockUser(userId: String) {
    try {
        val response = apiService.adminBlockUser(userId)
        if (response.isSuccessful) {
            _adminActionMessage.value = "User gesperrt ✓"
            // Update search results locally
            _adminSearchResults.value = _adminSearchResults.value.map {
                if (it.id == userId) it.copy(isBlocked = true) else it
            }
        } else {
            _adminActionMessage.value = "Fehler: ${response.code()}"
        }
    } catch (e: Exception) {
        _adminActionMessage.value = "Fehler: ${e.message}"
    }
}
