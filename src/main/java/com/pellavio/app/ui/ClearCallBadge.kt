/*
 * Sends a delivered acknowledgement for each of the current user's unconfirmed call system
 * messages, then one read receipt to lethe_system, and only then marks those messages read and
 * delivered locally.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.clearCallBadge() {
        val myId = _currentUser.value?.userId ?: return
        val undelivered = messageDao.getUnconfirmedCallSystemMessages(myId)
        // With nothing pending, no read receipt is sent.
        if (undelivered.isEmpty()) return
        for (m in undelivered) {
            if (m.messageId.isNullOrBlank()) continue
            webSocketManager.sendMessage(
                type = "delivered",
                to = m.senderId,
                data = mapOf("message_id" to (m.messageId ?: ""))
            )
        }
        webSocketManager.sendMessage(
            type = "read_receipt",
            to = "lethe_system",
            data = mapOf("chat_partner" to "lethe_system")
        )
        messageDao.markCallSystemMessagesReadAndDelivered(myId)
    }
