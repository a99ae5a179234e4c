package com.pellavio.app.ui.screens

import androidx.compose.ui.text.input.TextFieldValue
import com.pellavio.app.ui.MainViewModel

/** Move pending chat text into the composer and clear it in the view model. */
internal suspend fun SyncPendingChatText(
    viewModel: MainViewModel,
    pendingChatTextState: () -> String?,
    textStateSet: (TextFieldValue) -> Unit
) {
    val text = pendingChatTextState()
    if (text != null) {
        textStateSet(TextFieldValue(text))
        // Cleared after copying so the same pending text is not applied again on the next run.
        viewModel.clearPendingChatText()
    }
}
