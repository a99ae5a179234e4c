package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the Server-tab failover log to its last entry, if there is one.
 */
internal suspend fun scrollFailoverLogToEnd(failoverLog: List<String>, logState: LazyListState) {
    // Guard needed because an empty log would give index -1.
    if (failoverLog.isNotEmpty()) {
        logState.animateScrollToItem(failoverLog.size - 1)
    }
}
