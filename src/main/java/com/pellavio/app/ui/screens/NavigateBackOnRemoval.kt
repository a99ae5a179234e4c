/*
 * Leaves a group chat once the removal signal names this chat, clearing the signal before
 * navigating back.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.State
import com.pellavio.app.ui.MainViewModel

/** Navigate back when user is removed from this group. */
private suspend fun NavigateBackOnRemoval(
    isGroup: Boolean,
    chatId: String,
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    removedFromGroupId: State<String?>
) {
    // Direct chats are never left this way, even when the id matches.
    if (isGroup && removedFromGroupId.value == chatId) {
        viewModel.consumeRemovedFromGroupSignal()
        onNavigateBack()
    }
}
