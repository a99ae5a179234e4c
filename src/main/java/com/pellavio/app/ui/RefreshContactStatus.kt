package com.pellavio.app.ui

/**
 * Aktualisiert den Online-Status eines Kontakts.
 */
internal suspend fun MainViewModel.refreshContactStatus(contactId: String) {
    try {
        val response = apiService.getUserStatus(contactId)
        if (response.isSuccessful) {
            // A non-successful response also leaves the last known status unchanged.
            _contactStatus.value = response.body()
        }
    } catch (_: Exception) {
        // Nicht kritisch — Status bleibt auf letztem bekannten Wert
    }
}
