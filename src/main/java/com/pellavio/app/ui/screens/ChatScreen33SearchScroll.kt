package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

class ChatScreen33SearchScroll(
    private val searchResults: List<Int>,
    private val listState: LazyListState,
    private val searchResultIndexState: MutableIntState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // An empty list would give coerceIn(0, -1), which throws. With 3 results and index 5, the
        // index clamps to 2.
        if (searchResults.isNotEmpty()) {
            // Clamp the current match index to the result list before scrolling to that item
            listState.scrollToItem(searchResults[searchResultIndexState.intValue.coerceIn(0, searchResults.size - 1)])
        }
    }
}
