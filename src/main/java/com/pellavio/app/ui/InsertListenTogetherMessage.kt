package com.pellavio.app.ui

import com.pellavio.app.data.local.MessageEntity

suspend fun insertListenTogetherMessage(
    viewModel: MainViewModel,
    track: MainViewModel.ListenTogetherTrack,
    chatId: String,
) {
    // Name falls back to the fake number, then the literal "Du", so the text never shows null.
    val myName = viewModel._currentUser.value?.name
        ?: viewModel._currentUser.value?.fakeNumber
        ?: "Du"
    // localFilePath holds the current user id here; it is null if no user is loaded.
    viewModel.messageDao.insertMessage(
        MessageEntity(
            chatId = chatId,
            senderId = "lethe_system",
            recipientId = chatId,
            content = "🎵 $myName möchte Listen Together starten: ${track.title}",
            messageType = "text",
            timestamp = System.currentTimeMillis(),
            isFromCurrentUser = true,
            isRead = true,
            localFilePath = viewModel._currentUser.value?.userId,
            status = 3
        )
    )
}
