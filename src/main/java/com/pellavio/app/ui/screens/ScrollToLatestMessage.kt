/*
 * Suspends while it animates the chat list to the last message in the current list.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.pellavio.app.data.network.LiveChatMessage

private suspend fun scrollToLatestMessage(
    listState: LazyListState,
    liveChatMessages: State<List<LiveChatMessage>>
) {
    // With five messages, the target index is 4.
    listState.animateScrollToItem(liveChatMessages.value.size - 1)
}
