package com.pellavio.app.ui.screens

import androidx.compose.ui.text.input.TextFieldValue
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.sendTypingEvent

/** Notify view model when composer text changes; the partner sees that this user is typing. */
internal suspend fun NotifyChatTextChanged(
    viewModel: MainViewModel,
    chatId: String,
    textState: TextFieldValue
) {
    // Only the plain text is passed on; selection and composition are dropped.
    viewModel.onChatTextChanged(chatId, textState.text)
    // The self-notes chat has no one to tell.
    if (chatId != "self_notes") viewModel.sendTypingEvent(chatId)
}
