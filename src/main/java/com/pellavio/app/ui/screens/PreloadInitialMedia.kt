/*
 * Preloads media from the top of the chat before any scrolling, extending the range to the first
 * media message beyond the initial window.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

internal fun preloadInitialMedia(
    listState: LazyListState,
    viewModel: MainViewModel,
    chatId: String,
    messages: State<List<MessageEntity>>
) {
    if (messages.value.isEmpty()) return

    // At least 12 items count as the window, so a list with no measured items still treats indices
    // 0 to 11 as visible.
    val itemsVisible = listState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(12)
    // Preload from the top up to the first media message past the initial window.
    val firstMediaIndex = (itemsVisible until messages.value.size)
        .firstOrNull { index ->
            val message = messages.value[index]
            // Without such a message the range ends at itemsVisible - 1, for example 11 when 12
            // items fit.
            !message.mediaUrl.isNullOrBlank() && message.mediaType != "text"
        } ?: (itemsVisible - 1)

    viewModel.preloadChatMedia(
        messages.value,
        chatId,
        0,
        firstMediaIndex
    )
}
