/*
 * Deletes a status on the server first, then locally and from _myStatuses only on success.
 */
package com.pellavio.app.ui

/** Lokal + Server; true, wenn der Server den Status gelöscht hat. */
internal suspend fun MainViewModel.deleteStatus(statusId: String): Boolean {
    return try {
        val response = apiService.deleteStatus(statusId)
        if (response.isSuccessful) {
            statusDao.deleteStatus(statusId)
            _myStatuses.value = _myStatuses.value.filter { it.statusId != statusId }
            _statusMessage.value = "Status gelöscht."
        }
        // An HTTP error returns false without setting a message; only exceptions set the failure
        // text.
        response.isSuccessful
    } catch (_: Exception) {
        _statusMessage.value = "Löschen fehlgeschlagen."
        false
    }
}
