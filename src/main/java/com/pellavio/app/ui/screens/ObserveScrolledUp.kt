/*
 * Mirrors into a shared flag whether the list has scrolled past its first item, writing only when
 * that answer changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeScrolledUp(listState: LazyListState, userScrolledUp: MutableState<Boolean>) {
    // Index 0 counts as not scrolled up, so a partial scroll within the first item still reports
    // false.
    snapshotFlow { listState.firstVisibleItemIndex > 0 }
        .distinctUntilChanged()
        .collect { userScrolledUp.value = it }
}
