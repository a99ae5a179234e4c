package com.pellavio.app.ui

import timber.log.Timber

/** Cancel a scheduled message via API */
private suspend fun MainViewModel.cancelScheduledMessage(id: String, onResult: (Boolean) -> Unit) {
    // Without a stored token this returns without ever calling onResult.
    val token = tokenManager.getToken() ?: return
    try {
        val response = apiService.cancelScheduledMessage("Bearer $token", id)
        if (response.isSuccessful) {
            // The entry leaves the local list only after the server confirms.
            _scheduledMessages.value = _scheduledMessages.value.filter { it.id != id }
            onResult(true)
        } else {
            onResult(false)
        }
    } catch (e: Exception) {
        Timber.tag("Chat").e(e, "cancelScheduledMessage fehlgeschlagen")
        onResult(false)
    }
}
