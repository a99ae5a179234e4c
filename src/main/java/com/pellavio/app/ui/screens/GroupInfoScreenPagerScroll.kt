package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

internal class GroupInfoScreenPagerScroll(
    private val pagerState: PagerState,
    private val selectedMediaTab: MutableIntState
) {
    // Follows the tab row: the pager scrolls to the selected tab
    suspend operator fun invoke() {
        if (pagerState.currentPage != selectedMediaTab.intValue) {
            // This suspends until the animation finishes or the calling coroutine is cancelled.
            pagerState.animateScrollToPage(selectedMediaTab.intValue)
        }
    }
}
