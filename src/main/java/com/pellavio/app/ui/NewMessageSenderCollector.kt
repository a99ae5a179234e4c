package com.pellavio.app.ui

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/** Eine Absender-ID aus dem [FcmMessageBus] in neue Nachrichten dieses Absenders umsetzen. */
internal class NewMessageSenderCollector(
    private val model: MainViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Timber.tag("LETHE_FCM").d("FCM-Bus: lade Nachrichten von $value nach")
        // Group IDs and user IDs arrive on one stream; this check picks the matching loader.
        if (model.isGroupChat(value)) model.loadGroupMessages(value) else {
            model.loadMessages(value)
            // A sender not yet among the contacts (the team account's announcement) is loaded as on the socket.
            if (model.contactDao.getContactById(value) == null) model.loadContacts()
        }
    }
}
