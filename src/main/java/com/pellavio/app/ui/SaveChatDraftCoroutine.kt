/*
 * Suspending wrapper that forwards a chat's draft text to saveChatDraft.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.saveChatDraftCoroutine(chatId: String, text: String) {
    saveChatDraft(chatId, text)
}
