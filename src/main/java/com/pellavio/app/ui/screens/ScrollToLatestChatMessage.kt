/*
 * Scrolls a chat list to its newest message with animation, inside a launched coroutine.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.pellavio.app.data.network.LiveChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun scrollToLatestChatMessage(
    coroutineScope: CoroutineScope,
    chatMessages: State<List<LiveChatMessage>>,
    chatListState: LazyListState,
) {
    // Skipping an empty list avoids a target index of -1. With three messages, the list scrolls to
    // index 2.
    if (chatMessages.value.isNotEmpty()) {
        coroutineScope.launch {
            chatListState.animateScrollToItem(chatMessages.value.size - 1)
        }
    }
}
