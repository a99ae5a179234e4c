package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

internal class GroupInfoScreenSelectedTabSync(
    private val pagerState: PagerState,
    private val selectedMediaTab: MutableIntState
) {
    // Follows the pager: the selected tab takes the page the user swiped to
    suspend operator fun invoke() {
        // Writing only on a real change keeps this sync and the pager scroll from re-triggering
        // each other.
        if (selectedMediaTab.intValue != pagerState.currentPage) {
            selectedMediaTab.intValue = pagerState.currentPage
        }
    }
}
