/*
 * Asks the server to confirm a user's age verification and posts the outcome to
 * _adminActionMessage.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.adminVerifyAgeCoroutine(userId: String) {
    try {
        val response = apiService.adminVerifyAge(userId)
        if (response.isSuccessful) {
            _adminActionMessage.value = "Altersverifikation bestätigt ✓"
            // Mark the verified user in the current search results
            _adminSearchResults.value = _adminSearchResults.value.map {
                // Only the matching entry is replaced by a copy, and all other results stay
                // unchanged.
                if (it.id == userId) it.copy(ageVerified = true) else it
            }
        } else {
            _adminActionMessage.value = "Fehler: ${response.code()}"
        }
    } catch (e: Exception) {
        _adminActionMessage.value = "Fehler: ${e.message}"
    }
}
