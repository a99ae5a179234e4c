/*
 * Deletes chat messages by local id: rows leave the local database first, then a delete_message
 * event goes over the WebSocket for each message that has a server id.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.deleteMessages(localIds: Set<Long>) {
    viewModelScope.launch {
        // Messages are read before the local delete so their chat and server ids are still
        // available, and ids with no row are dropped.
        val msgs = localIds.mapNotNull { messageDao.getMessageByLocalId(it) }

        // Lokal immer löschen
        messageDao.deleteMessagesByIds(localIds.toList())

        val me = _currentUser.value
        val myUserId = me?.userId

        // Server-Löschung nur für gesendete Nachrichten
        for (msg in msgs) {
            val serverId = msg.messageId ?: continue
            val group = groupDao.getGroupById(msg.chatId)
            val payload = mutableMapOf<String, Any>("message_id" to serverId)
            // group_id is added only when chatId matches a stored group.
            if (group != null) payload["group_id"] = msg.chatId
            webSocketManager.sendMessage("delete_message", msg.chatId, payload)
        }
    }
}
