package com.pellavio.app.ui

import timber.log.Timber

suspend fun MainViewModel.loadScheduledMessages() {
    // Without a stored token nothing is requested and the current list stays unchanged.
    val token = tokenManager.getToken() ?: return
    try {
        val response = apiService.getScheduledMessages("Bearer $token")
        if (response.isSuccessful) {
            _scheduledMessages.value = response.body() ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("Chat").w(e, "Fehler beim Laden der geplanten Nachrichten")
    }
}
