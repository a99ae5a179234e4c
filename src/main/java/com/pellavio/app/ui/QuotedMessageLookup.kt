package com.pellavio.app.ui

import com.pellavio.app.data.local.MessageEntity

internal class QuotedMessageLookup(private val viewModel: MainViewModel, private val replyToMessageId: String) {
    // Looks up by server ID first, then by client ID
    suspend operator fun invoke(): MessageEntity? {
        // Null only when both lookups miss. A server-ID match wins over a client-ID match.
        return viewModel.messageDao.getMessageById(replyToMessageId)
            ?: viewModel.messageDao.getMessageByClientId(replyToMessageId)
    }
}
