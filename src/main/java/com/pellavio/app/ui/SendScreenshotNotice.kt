package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.launch

/**
 * Tells the partner of a direct chat that this user took a screenshot of it (their chat notes
 * "📸 Screenshot erstellt") and notes it in the own chat as well.
 */
fun MainViewModel.sendScreenshotNotice(chatId: String) {
    webSocketManager.sendMessage("screenshot", chatId, emptyMap())
    viewModelScope.launch {
        messageDao.insertMessage(
            MessageEntity(
                chatId = chatId, senderId = "system", receiverId = chatId, content = "📸 Du hast einen Screenshot erstellt",
                mediaType = "system", timestamp = System.currentTimeMillis(), isRead = true
            )
        )
    }
}
