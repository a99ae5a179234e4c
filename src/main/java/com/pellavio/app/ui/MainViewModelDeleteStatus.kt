package com.pellavio.app.ui

/** Lokal + Server. */
internal suspend fun MainViewModel.deleteStatus(statusId: String) {
    try {
        val response = apiService.deleteStatus(statusId)
        // Local row is removed only after server confirmation; a rejected request sets no message.
        if (response.isSuccessful) {
            statusDao.deleteStatus(statusId)
            _statusMessage.value = "Status gelöscht."
        }
    } catch (_: Exception) {
        _statusMessage.value = "Löschen fehlgeschlagen."
    }
}
