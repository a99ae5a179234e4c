/*
 * Animates the pager to page index 2, suspending until the scroll ends.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToPageTwo(pagerState: PagerState) {
    pagerState.animateScrollToPage(2)
}
