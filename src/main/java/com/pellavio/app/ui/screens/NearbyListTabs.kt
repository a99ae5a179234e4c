package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pellavio.app.data.network.NearbyLikeIncoming
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun NearbyListTabs(
    pagerState: PagerState,
    scope: CoroutineScope,
    incomingLikes: State<List<NearbyLikeIncoming>>,
    openQuestionsCount: State<Int>,
) {
    // Tab order must match pager page indices 0 to 4. Each tab checks and scrolls to its own
    // index, so reordering tabs needs the same index changes.
    Tab(
        selected = pagerState.currentPage == 0,
        onClick = { scope.launch { pagerState.animateScrollToPage(0) } },
        text = ComposableSingletonsNearbyListScreenKt.lambda6,
        icon = ComposableSingletonsNearbyListScreenKt.lambda7,
    )
    Tab(
        selected = pagerState.currentPage == 1,
        onClick = { scope.launch { pagerState.animateScrollToPage(1) } },
        text = ComposableSingletonsNearbyListScreenKt.lambda8,
        icon = { NearbyListIncomingLikesIcon(incomingLikes) }
    )
    Tab(
        selected = pagerState.currentPage == 2,
        onClick = { scope.launch { pagerState.animateScrollToPage(2) } },
        text = ComposableSingletonsNearbyListScreenKt.lambda10,
        icon = ComposableSingletonsNearbyListScreenKt.lambda11
    )
    Tab(
        selected = pagerState.currentPage == 3,
        onClick = { scope.launch { pagerState.animateScrollToPage(3) } },
        text = ComposableSingletonsNearbyListScreenKt.lambda12,
        icon = ComposableSingletonsNearbyListScreenKt.lambda13
    )
    Tab(
        selected = pagerState.currentPage == 4,
        onClick = { scope.launch { pagerState.animateScrollToPage(4) } },
        text = ComposableSingletonsNearbyListScreenKt.lambda14,
        icon = { NearbyListQuestionsIcon(openQuestionsCount) }
    )
}
