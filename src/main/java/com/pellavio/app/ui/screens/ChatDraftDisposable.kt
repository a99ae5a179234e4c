/*
 * Runs when the chat screen's effect is disposed: it reports the chat as closed, then stores the
 * text field's current content as that chat's draft.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.pellavio.app.ui.MainViewModel

internal class ChatDraftDisposable(
    private val viewModel: MainViewModel,
    private val chatId: String,
    private val textState: MutableState<TextFieldValue>
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onChatClosed()
        // The text is read at dispose time, so the draft holds whatever was typed last.
        viewModel.saveChatDraft(chatId, textState.value.text)
    }
}
