package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.UUID

/**
 * Sendet ein GIF aus der GIPHY-Auswahl (seine URL, ohne Upload) in den Chat [chatId]: lokal
 * gespeichert, dann über den Socket als "gif"; eigene Notizen bleiben lokal.
 */
fun MainViewModel.sendGifMessage(chatId: String, isGroup: Boolean, gifUrl: String) {
    viewModelScope.launch {
        try {
            val me = _currentUser.value ?: return@launch
            val clientMessageId = UUID.randomUUID().toString()
            messageDao.insertMessage(
                MessageEntity(
                    chatId = chatId, senderId = me.userId, receiverId = chatId,
                    content = "[gif]", mediaUrl = gifUrl, mediaType = "gif",
                    timestamp = System.currentTimeMillis(), clientMessageId = clientMessageId
                )
            )
            if (chatId == "self_notes") return@launch
            val payload = mutableMapOf<String, Any>(
                "content_blob" to "[gif]", "media_type" to "gif", "media_url" to gifUrl, "client_message_id" to clientMessageId
            )
            if (isGroup) webSocketManager.sendMessage("group_message", chatId, payload + ("group_id" to chatId))
            else webSocketManager.sendMessage("message", chatId, payload)
        } catch (e: Exception) {
            Timber.tag("Chat").e("sendGifMessage fehlgeschlagen: ${e.message}")
        }
    }
}

/** GIF-Suche des Auswahlfelds: ein leerer Begriff leert die Treffer (die Trends erscheinen wieder). */
fun MainViewModel.searchGiphy(query: String) {
    if (query.isBlank()) _searchedGifs.value = emptyList() else searchGifs(query)
}
