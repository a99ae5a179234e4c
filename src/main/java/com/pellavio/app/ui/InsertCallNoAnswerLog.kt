package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.launch

// Protokolliert einen nicht angenommenen Anruf als "call"-Nachricht im Chat mit dem Partner.
fun MainViewModel.insertCallNoAnswerLog(
    partnerId: String, callerId: String, isOutgoing: Boolean, myId: String, json: String
) {
    // The entry is stored as already delivered and read, with status 3. The insert runs in
    // viewModelScope, so it is cancelled if the ViewModel is cleared first.
    viewModelScope.launch {
        messageDao.insertMessage(
            MessageEntity(
                chatId = partnerId,
                senderId = callerId,
                // Ausgehend: Empfänger ist der Partner, sonst man selbst
                receiverId = if (isOutgoing) partnerId else myId,
                content = json,
                mediaType = "call",
                timestamp = System.currentTimeMillis(),
                isSent = true,
                isRead = true,
                deliveryStatus = 3
            )
        )
    }
}
