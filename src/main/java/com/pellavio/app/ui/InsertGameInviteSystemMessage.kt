/*
 * Records locally that the current user sent a request for a named game, as a text row from the
 * reserved system sender in the given chat.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.launch

fun MainViewModel.insertGameInviteSystemMessage(gameName: String, chatId: String) {
    viewModelScope.launch {
        // The same name fallback as the cancel message applies, and gameName is placed in quotes
        // as given.
        val senderName = _currentUser.value?.name ?: _currentUser.value?.fakeNumber ?: "Du"
        messageDao.insertMessage(
            MessageEntity(
                chatId = chatId,
                senderId = "lethe_system",
                receiverId = chatId,
                content = "$senderName hat eine Anfrage für \"$gameName\" gesendet",
                mediaType = "text",
                timestamp = System.currentTimeMillis(),
                isSent = true,
                isRead = true,
                replyToSenderId = _currentUser.value?.userId,
                deliveryStatus = 3
            )
        )
    }
}
