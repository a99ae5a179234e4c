/*
 * Cancels a scheduled message on the server and removes it from the local list only after a
 * successful response. The callback gets false when there is no token, on an error response or on
 * an exception.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** Cancel a scheduled message via API */
internal suspend fun MainViewModel.cancelScheduledMessage(id: String, onResult: (Boolean) -> Unit) {
    val token = tokenManager.getToken() ?: return onResult(false)
    try {
        val response = apiService.cancelScheduledMessage("Bearer $token", id)
        if (response.isSuccessful) {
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
