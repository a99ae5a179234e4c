package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState

/**
 * Smoothly scrolls the [pagerState] to page 4.
 */
suspend fun animateToPageFour(pagerState: PagerState) {
    // Page indices start at zero, so this targets the fifth page.
    pagerState.animateScrollToPage(4)
}
