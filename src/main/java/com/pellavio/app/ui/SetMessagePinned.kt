/*
 * Updates a message's pin state in the local database, then sends a pin_message event over the
 * WebSocket when the message has a non-blank id.
 */
package com.pellavio.app.ui

import timber.log.Timber

suspend fun MainViewModel.setMessagePinned(
        pinned: Boolean,
        localId: Long,
        messageId: String,
        chatPartnerId: String
    ) {
        // The pin time is the current clock, and unpinning stores null.
        val pinnedAt = if (pinned) System.currentTimeMillis() else null
        messageDao.setPinnedByLocalId(localId, pinned, pinnedAt)
        // With a blank messageId, only the local row changes.
        if (messageId.isNotBlank()) {
            val isGroup = groupDao.getGroupById(chatPartnerId) != null
            val payload = buildMap<String, Any> {
                put("message_id", messageId)
                put("pinned", pinned)
                if (isGroup) put("group_id", chatPartnerId)
            }
            webSocketManager.sendMessage("pin_message", chatPartnerId, payload)
        }
        Timber.tag("LETHE_WS").d("Pin gesendet: $messageId pinned=$pinned an $chatPartnerId")
    }
