/*
 * Inserts a local system message into a chat announcing that the current user sent a Lumis of some
 * type, and does nothing when no current user is set.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.screens.LumisType

private suspend fun MainViewModel.sendLumis(contactId: String, isGroup: Boolean, lumisType: LumisType) {
    val user = _currentUser.value ?: return
    val contact = contactDao.getContactById(contactId)
    // Anonymous one-to-one chats show the Lethe id instead of the real name
    val myName = if (!isGroup && contact != null && contact.isAnonymous) {
        user.letheId ?: user.fakeNumber
    } else {
        user.name.takeIf { it.isNotBlank() } ?: user.fakeNumber
    }
    val typeName = lumisTypeDisplayName(lumisType)
    val systemMsg = MessageEntity(
        chatId = contactId,
        senderId = "system",
        receiverId = contactId,
        content = "$myName hat ein \"$typeName\" Lumis gesendet",
        timestamp = System.currentTimeMillis(),
        isSent = true,
        mediaType = "system",
        deliveryStatus = 3
    )
    messageDao.insertMessage(systemMsg)
}
