/*
 * Saves a sketch image as an outgoing message in the local database, then sends it over the web
 * socket as a group or direct message. The caller decides which through isGroup. One generated
 * client message id goes into both the stored row and the payload, which links the two.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.MessageEntity
import java.util.UUID

private class SendSketchImageMessageBlock(
    private val viewModel: MainViewModel,
    private val chatId: String,
    private val imageUrl: String,
    private val isGroup: Boolean
) {
    suspend fun run() {
        // With no current user, nothing is stored or sent.
        val me = viewModel._currentUser.value ?: return

        val clientMessageId = UUID.randomUUID().toString()

        // The row is written before the send, already marked read with deliveryStatus 1, and the
        // chat id is also stored as receiverId.
        viewModel.messageDao.insertMessage(
            MessageEntity(
                chatId = chatId,
                senderId = me.userId, receiverId = chatId,
                content = "[image]", mediaUrl = imageUrl, mediaType = "image",
                timestamp = System.currentTimeMillis(), isRead = true,
                clientMessageId = clientMessageId,
                deliveryStatus = 1
            )
        )
        // Only the group payload carries group_id and a sender timestamp, and that timestamp is
        // read from the clock again.
        if (isGroup) {
            viewModel.webSocketManager.sendMessage("group_message", chatId, mapOf(
                "content_blob" to "[image]",
                "media_type" to "image",
                "media_url" to imageUrl,
                "group_id" to chatId,
                "client_message_id" to clientMessageId,
                "sender_timestamp" to System.currentTimeMillis()
            ))
        } else {
            viewModel.webSocketManager.sendMessage("message", chatId, mapOf(
                "content_blob" to "[image]",
                "media_type" to "image",
                "media_url" to imageUrl,
                "client_message_id" to clientMessageId
            ))
        }
    }
}
