/*
 * Sets a produced state value to the audio playback source that the view model resolves from a
 * message's media URL, media type, chat and sender.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.ProduceStateScope
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

private suspend fun ProduceStateScope<String?>.playbackUrl(
    viewModel: MainViewModel?,
    message: MessageEntity,
    chatId: String,
    isGroup: Boolean
) {
    // A missing mediaType falls back to "audio" before resolution, and the result, which may be
    // null, becomes the state's value.
    value = viewModel!!.resolveAudioPlaybackSource(
        message.mediaUrl ?: "",
        message.mediaType ?: "audio",
        chatId,
        isGroup,
        message.senderId
    )
}
