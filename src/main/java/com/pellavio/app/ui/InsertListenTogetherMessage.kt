/*
 * Inserts a local system message announcing that the current user wants to start Listen Together
 * with a track. It is stored in the given chat, addressed to the chat id itself, and marked as
 * sent and read with delivery status 3.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.MessageEntity

suspend fun insertListenTogetherMessage(
    viewModel: MainViewModel,
    track: MainViewModel.ListenTogetherTrack,
    chatId: String,
) {
    // The name falls back to fakeNumber and then to the literal "Du". With no user loaded, the
    // result is "Du".
    val myName = viewModel._currentUser.value?.name
        ?: viewModel._currentUser.value?.fakeNumber
        ?: "Du"
    // replyToSenderId holds the current user id here; it is null if no user is loaded.
    viewModel.messageDao.insertMessage(
        MessageEntity(
            chatId = chatId,
            senderId = "lethe_system",
            receiverId = chatId,
            content = "🎵 $myName möchte Listen Together starten: ${track.title}",
            mediaType = "text",
            timestamp = System.currentTimeMillis(),
            isSent = true,
            isRead = true,
            replyToSenderId = viewModel._currentUser.value?.userId,
            deliveryStatus = 3
        )
    )
}
