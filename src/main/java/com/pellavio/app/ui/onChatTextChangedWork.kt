/*
 * Waits 500 ms, then passes the chat text to analyzeAndSaveDraft; cancelling during the wait skips
 * the save.
 */
package com.pellavio.app.ui

/** Debounced draft save for [onChatTextChanged]. */
suspend fun onChatTextChangedWork(
    model: MainViewModel,
    chatId: String,
    text: String,
) {
            kotlinx.coroutines.delay(500)
            model.analyzeAndSaveDraft(chatId, text)
}
