package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

suspend fun MainViewModel.loadScheduledMessages() {
    // Without a stored token nothing is requested and the current list stays unchanged.
    val token = tokenManager.getToken() ?: return
    try {
        scheduledMessagesMutex.withLock {
            val response = apiService.getScheduledMessages("Bearer $token")
            if (response.isSuccessful) {
                // A text went encrypted for its chat; the list shows it decrypted, as the chat does.
                _scheduledMessages.value = (response.body() ?: emptyList()).map {
                    if (it.mediaType == "text") it.copy(content = CryptoManager.decryptBestEffort(it.chatId, it.content)) else it
                }
            }
        }
    } catch (e: Exception) {
        Timber.tag("Chat").w(e, "Fehler beim Laden der geplanten Nachrichten")
    }
}
