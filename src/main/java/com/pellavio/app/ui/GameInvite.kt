/*
 * Stores a received mini-game invitation as an unread system text message in the inviter's
 * conversation.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.MessageEntity

/** Mini-Game Einladung von Kontakt empfangen → Hinweis in Konversation speichern. */
internal suspend fun MainViewModel.gameInvite(fromName: String, gameDisplayName: String, senderId: String, myId: String) {
    val inviteText = "🎮 $fromName hat dich zu \"$gameDisplayName\" eingeladen"
    // chatId is the inviter's id, so the notice lands in their chat; the sender is the fixed
    // "lethe_system", while replyToSenderId keeps the real inviter.
    val inviteMsg = MessageEntity(
        chatId = senderId,
        senderId = "lethe_system", receiverId = myId, content = inviteText,
        mediaType = "text", timestamp = System.currentTimeMillis(),
        isSent = true, isRead = false, replyToSenderId = senderId,
        deliveryStatus = 3
    )
    messageDao.insertMessage(inviteMsg)
}
