/*
 * Saves a sticker message locally and then sends it over the web socket, unless the chat is the
 * self-notes chat. It decides whether the chat is a group by looking up the id in the group table.
 * Any exception from storing or sending is caught and logged, so the caller never sees it.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.MessageEntity
import java.util.UUID
import timber.log.Timber

internal class SendStickerMessageBlock(
    private val viewModel: MainViewModel,
    private val chatId: String,
    private val stickerUrl: String
) {
    suspend fun run() {
        try {
            // Returns quietly when no user is signed in, and nothing is stored.
            val me = viewModel._currentUser.value ?: return

            // The stored row and the socket payload share this id so the two can be matched.
            val clientMessageId = UUID.randomUUID().toString()

            // The row is written first, so it stays even if the send later throws.
            viewModel.messageDao.insertMessage(
                MessageEntity(
                    chatId = chatId,
                    senderId = me.userId, receiverId = chatId,
                    content = "[sticker]", mediaUrl = stickerUrl, mediaType = "sticker",
                    timestamp = System.currentTimeMillis(),
                    clientMessageId = clientMessageId
                )
            )
            // Self notes stay local and are not sent over the socket
            if (chatId == "self_notes") return
            // A chat is treated as a group only when groupDao returns a row for its id, so an
            // unknown id is sent as a direct message.
            val isGroup = viewModel.groupDao.getGroupById(chatId) != null
            if (isGroup) {
                viewModel.webSocketManager.sendMessage("group_message", chatId, mapOf(
                    "content_blob" to "[sticker]",
                    "media_type" to "sticker",
                    "media_url" to stickerUrl,
                    "group_id" to chatId,
                    "client_message_id" to clientMessageId
                ))
            } else {
                viewModel.webSocketManager.sendMessage("message", chatId, mapOf(
                    "content_blob" to "[sticker]",
                    "media_type" to "sticker",
                    "media_url" to stickerUrl,
                    "client_message_id" to clientMessageId
                ))
            }
        } catch (e: Exception) {
            Timber.tag("Chat").e("sendStickerMessage fehlgeschlagen: ${e.message}")
        }
    }
}
