package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.launch

fun MainViewModel.insertGameResultMessage(chatId: String, jsonContent: String) {
    viewModelScope.launch {
        // Unlike the text system messages, no replyToSenderId is set, and jsonContent is stored as
        // given.
        messageDao.insertMessage(
            MessageEntity(
                chatId = chatId,
                senderId = "lethe_system",
                receiverId = chatId,
                content = jsonContent,
                mediaType = "game_result",
                timestamp = System.currentTimeMillis(),
                isSent = true,
                isRead = true,
                deliveryStatus = 3
            )
        )
    }
}
