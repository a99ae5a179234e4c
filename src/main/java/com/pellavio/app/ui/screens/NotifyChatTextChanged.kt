package com.pellavio.app.ui.screens

import androidx.compose.ui.text.input.TextFieldValue
import com.pellavio.app.ui.MainViewModel

/** Notify view model when composer text changes. */
internal suspend fun NotifyChatTextChanged(
    viewModel: MainViewModel,
    chatId: String,
    textState: TextFieldValue
) {
    // Only the plain text is passed on; selection and composition are dropped.
    viewModel.onChatTextChanged(chatId, textState.text)
}
