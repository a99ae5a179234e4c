/*
 * Asks the view model to preload chat media for the index range on screen each time the list
 * settles into a new layout.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeVisibleRange(
    listState: LazyListState,
    viewModel: MainViewModel,
    chatId: String,
    messages: State<List<MessageEntity>>
) {
    snapshotFlow {
        // Returning null during a scroll limits preloading to layouts seen at rest.
        if (listState.isScrollInProgress) null
        else listState.layoutInfo
    }
        .distinctUntilChanged()
        .collect { layoutInfo ->
            if (layoutInfo == null) return@collect

            // With no visible items this round is skipped; otherwise the first and last entries
            // bound the range, for example items 4 to 11.
            val firstVisible = layoutInfo.visibleItemsInfo.firstOrNull() ?: return@collect
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@collect
            viewModel.preloadChatMedia(messages.value, chatId, firstVisible.index, lastVisible.index)
        }
}
