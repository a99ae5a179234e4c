/*
 * Runs when a chat is opened: refreshes the contact's status, marks the chat read in the local
 * store, then reports delivery and read state for unread messages over the WebSocket. How read
 * receipts go out depends on the user's readReceiptAfterReply preference.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** Background work for [onChatOpened]: fetches the contact status, marks messages read and sends receipts. */
suspend fun onChatOpenedWork(
    model: MainViewModel,
    contactId: String,
    isGroup: Boolean,
) {
            // A failed status fetch is only logged, so the read and receipt steps below still run.
            try {
                val response = model.apiService.getUserStatus(contactId)
                if (response.isSuccessful) model._contactStatus.value = response.body()
            } catch (e: Exception) { Timber.tag("Chat").e(e, "Status-Abfrage fehlgeschlagen") }

            val myId = model._currentUser.value?.userId
            if (myId != null) {
                if (isGroup) model.messageDao.markGroupMessagesRead(contactId, myId)
                else model.messageDao.markAllRead(contactId, myId)
            }

            val unread =
                if (!isGroup) {
                    model.messageDao.getUnreadMessagesFrom(contactId, myId ?: "")
                } else {
                    model.messageDao.getUnreadGroupMessages(contactId, myId ?: "")
                }
            // Only messages with status below 2 and a non-blank messageId get a delivered event;
            // messages without a server id are skipped.
            for (msg in unread.filter { it.deliveryStatus < 2 && !it.messageId.isNullOrBlank() }) {
                val mid = msg.messageId!!
                model.webSocketManager.sendMessage("delivered", contactId, mapOf("message_id" to mid))
            }

            val useReadAfterReply = model._userPrefs.value.readReceiptAfterReply
            // With the preference on, messages below 2 are only raised to 2 and no read receipt is
            // sent here; otherwise every unread message is set to 3 and each one with an id gets
            // its own receipt.
            if (useReadAfterReply) {
                for (msg in unread.filter { it.deliveryStatus < 2 }) {
                    model.messageDao.updateDeliveryStatus(msg.localId, 2)
                }
            } else {
                for (msg in unread) {
                    model.messageDao.updateDeliveryStatus(msg.localId, 3)
                    if (!msg.messageId.isNullOrBlank()) {
                        model.webSocketManager.sendMessage("read_receipt", contactId, mapOf("message_id" to msg.messageId))
                    }
                }
                // One-to-one chats also get a chat-wide receipt keyed by chat_partner; groups do
                // not.
                if (!isGroup) {
                    model.webSocketManager.sendMessage("read_receipt", contactId, mapOf("chat_partner" to contactId))
                }
            }
}
