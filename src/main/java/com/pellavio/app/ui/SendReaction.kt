package com.pellavio.app.ui

import timber.log.Timber

/**
 * Schaltet eine Emoji-Reaktion auf eine bestehende Nachricht lokal um und
 * sendet die Änderung ("add"/"remove") per WebSocket an den Chatpartner bzw. die Gruppe.
 */
suspend fun sendReaction(
    model: MainViewModel,
    localId: Long,
    emoji: String,
    messageId: String,
    chatPartnerId: String
) {
    val me = model._currentUser.value?.userId ?: ""
    val existing = model.messageDao.getMessageByLocalId(localId)
    // The action is read before toggling: "remove" if this user already reacted with this emoji,
    // otherwise "add".
    val alreadyReacted = model.reactionHasUser(existing?.reaction, me, emoji)
    val action = if (alreadyReacted) "remove" else "add"
    val newReaction = model.toggleReactionJson(existing?.reaction, me, emoji)
    // Saved locally first; with a blank messageId nothing is sent.
    model.messageDao.setReactionByLocalId(localId, newReaction)
    if (messageId.isNotBlank()) {
        // Echo-Schutz: Zeitpunkt der lokal ausgelösten Reaktion vormerken.
        model.recentlyLocalReactionAt[messageId] = System.currentTimeMillis()
        // A known group id adds group_id to the payload.
        val isGroup = model.groupDao.getGroupById(chatPartnerId) != null
        val data = mutableMapOf<String, String>(
            "message_id" to messageId,
            "emoji" to emoji,
            "action" to action
        )
        if (isGroup) data["group_id"] = chatPartnerId
        model.webSocketManager.sendMessage("reaction", chatPartnerId, data)
    }
    Timber.tag("LETHE_WS").d("Reaktion gesendet: $emoji auf $messageId an $chatPartnerId")
}
