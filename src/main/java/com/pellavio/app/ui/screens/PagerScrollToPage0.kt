/*
 * Animates the given pager to page index 0 and suspends until it finishes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage0(pagerState: PagerState) =
    pagerState.animateScrollToPage(0)
