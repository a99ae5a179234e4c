package com.pellavio.app.ui.screens

import androidx.compose.runtime.ProduceStateScope
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Loads the quoted original message when [needsOriginal] is set and the
 * message has a reply target; otherwise the state value is left unchanged.
 */
suspend fun ProduceStateScope<MessageEntity?>.loadQuotedOriginal(
    message: MessageEntity,
    needsOriginal: Boolean,
    viewModel: MainViewModel?,
) {
    val quotedId = message.replyToMessageId
    // A null or blank reply id, or a null viewModel, skips the lookup and keeps the state's
    // current value.
    if (needsOriginal && !quotedId.isNullOrBlank() && viewModel != null) {
        value = viewModel.findQuotedMessage(quotedId)
    }
}
