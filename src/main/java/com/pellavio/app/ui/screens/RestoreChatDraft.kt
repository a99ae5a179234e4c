package com.pellavio.app.ui.screens

import androidx.compose.ui.text.input.TextFieldValue
import com.pellavio.app.ui.MainViewModel

/** Restore draft when opening chat if the composer is empty. */
internal suspend fun RestoreChatDraft(
    viewModel: MainViewModel,
    chatId: String,
    textStateGet: () -> TextFieldValue,
    textStateSet: (TextFieldValue) -> Unit
) {
    val draft = viewModel.getChatDraft(chatId)
    // Text already typed is never overwritten, and an empty draft leaves the composer untouched.
    if (draft.isNotEmpty() && textStateGet().text.isEmpty()) {
        textStateSet(TextFieldValue(draft))
    }
}
