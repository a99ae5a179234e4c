/*
 * Emits five pager tabs, indexed 0 to 4, as sibling Tab composables with no container, so the
 * caller supplies the row that lays them out. Each tab is selected when the pager's current page
 * equals its index. A click launches an animated scroll to that index in the given coroutine
 * scope, because the scroll suspends. The likes and questions tabs take State holders for their
 * badges rather than plain values.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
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
    // Tab order here must match page order in the pager, so a tab that moves without its page
    // selects and scrolls to the wrong page.
    Tab(
        selected = pagerState.currentPage == 0,
        onClick = { scope.launch { pagerState.animateScrollToPage(0) } },
        text = { Text(stringResource(R.string.nearby_list_tab_list)) },
        icon = { Icon(Icons.Default.People, contentDescription = null) },
    )
    Tab(
        selected = pagerState.currentPage == 1,
        onClick = { scope.launch { pagerState.animateScrollToPage(1) } },
        text = { Text(stringResource(R.string.nearby_list_tab_likes)) },
        icon = { NearbyIncomingLikesBadge(incomingLikes)() }
    )
    Tab(
        selected = pagerState.currentPage == 2,
        onClick = { scope.launch { pagerState.animateScrollToPage(2) } },
        text = { Text(stringResource(R.string.nearby_list_tab_matches)) },
        icon = { Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null) }
    )
    Tab(
        selected = pagerState.currentPage == 3,
        onClick = { scope.launch { pagerState.animateScrollToPage(3) } },
        text = { Text(stringResource(R.string.nearby_list_tab_views)) },
        icon = { Icon(Icons.Default.Visibility, contentDescription = null) }
    )
    Tab(
        selected = pagerState.currentPage == 4,
        onClick = { scope.launch { pagerState.animateScrollToPage(4) } },
        text = { Text(stringResource(R.string.nearby_list_tab_questions)) },
        icon = { NearbyListQuestionsIcon(openQuestionsCount) }
    )
}
