package com.pellavio.app.ui.screens

import androidx.compose.runtime.ProduceStateScope
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Resolves the playback source for the quoted audio attachment and stores it as the state value.
 */
suspend fun ProduceStateScope<String?>.resolveQuotedPlaybackUrl(
    viewModel: MainViewModel,
    replyAudioUrl: String,
    replyMediaType: String?,
    chatId: String,
    isGroup: Boolean,
    message: MessageEntity,
) {
    // Fall back to "audio" when replyMediaType is null.
    val mediaType = replyMediaType ?: "audio"
    // A null sender id is passed as an empty string, and the resolved source, possibly null,
    // replaces the produced state.
    value = viewModel.resolveAudioPlaybackSource(
        replyAudioUrl,
        mediaType,
        chatId,
        isGroup,
        message.replyToSenderId.orEmpty(),
    )
}
