/*
 * Resets the scrolled-up flag and animates the list back to its first item.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToTop(
    listState: LazyListState,
    userScrolledUp: MutableState<Boolean>
) {
    userScrolledUp.value = false
    listState.animateScrollToItem(0)
}
