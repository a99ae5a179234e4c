/*
 * Records locally that the current user ended a request, inserting an already sent and read text
 * row with delivery status 3 into the given chat on the view model scope.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.launch

fun MainViewModel.insertGameCancelSystemMessage(chatId: String) {
    viewModelScope.launch {
        // The name falls back to fakeNumber and then to "Du", so a user without a name is shown by
        // fakeNumber.
        val senderName = _currentUser.value?.name ?: _currentUser.value?.fakeNumber ?: "Du"
        // Stored under the reserved sender "lethe_system". replyToSenderId is null when no user is
        // loaded.
        messageDao.insertMessage(
            MessageEntity(
                chatId = chatId,
                senderId = "lethe_system",
                receiverId = chatId,
                content = "$senderName hat die Anfrage beendet",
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
