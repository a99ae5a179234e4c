/*
 * Lays out the nearby list screen as a full-size column holding a collapsible onboarding hint, a
 * tab row and a horizontal pager that fills the rest. The tab row and the pager share one
 * PagerState, so the selected tab follows the page shown. The tabs also get the coroutine scope.
 * The hint is shown while showOnboardingHint is true and is handed that same MutableState, so it
 * can hide itself. Most data reaches the pager page as State holders, and each page is built from
 * this class's constructor values.
 */
package com.pellavio.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.NearbyAnonQuestion
import com.pellavio.app.data.network.NearbyLikeIncoming
import com.pellavio.app.data.network.NearbyMatch
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.data.network.NearbyProfileVisitor
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state holders, preferences and navigation callbacks for the screen, and draws it when
 * invoked as a composable with the outer padding.
 */
internal class NearbyListScreenContent(
    private val pagerState: PagerState,
    private val showOnboardingHint: MutableState<Boolean>,
    private val nearbyOnboardPrefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val incomingLikes: State<List<NearbyLikeIncoming>>,
    private val openQuestionsCount: State<Int>,
    private val viewModel: MainViewModel,
    private val fontSizeMultiplier: Float,
    private val onNavigateToNearbyDetail: (String) -> Unit,
    private val onNavigateToNearbyChat: (String) -> Unit,
    private val profiles: State<List<NearbyProfileResponse>>,
    private val isLoading: State<Boolean>,
    private val statusMessage: State<String>,
    private val currentUser: State<UserEntity?>,
    private val snackbarMessage: MutableState<String?>,
    private val nearbyMatches: State<List<NearbyMatch>>,
    private val nearbyProfileVisitors: State<List<NearbyProfileVisitor>>,
    private val hasVisitorsSubscription: State<Boolean>,
    private val myNearbyQuestions: State<List<NearbyAnonQuestion>>,
) {

    /**
     * The padding is applied before the background, so the background colour fills only the area
     * inside the padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // verticalArrangement Top keeps the hint, then the tabs, then the pager, stacked in that
        // order from the top edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Onboarding hint, collapsed once dismissed
            AnimatedVisibility(
                visible = showOnboardingHint.value,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                // The hint gets the same MutableState that drives visible above, so setting it to
                // false from inside the hint collapses this block with shrinkVertically.
                NearbyOnboardingHintContent(nearbyOnboardPrefs, showOnboardingHint).run { invoke() }
            }

            // selectedTabIndex reads pagerState.currentPage, so the tab indicator moves when the
            // user swipes between pages, not only when a tab is tapped.
            TabRow(
                selectedTabIndex = pagerState.currentPage,
                containerColor = MaterialTheme.colorScheme.surface
            ) {
                // incomingLikes and openQuestionsCount are passed as State, so NearbyListTabs
                // reads the current values itself when it draws.
                NearbyListTabs(pagerState, scope, incomingLikes, openQuestionsCount)
            }

            // The pager lambda's parameter is the page index, passed on as it to
            // NearbyPagerContent. A new NearbyPagerContent is built each time a page's content is
            // composed.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) {
                // Most arguments are State objects, not their values, so reads happen inside
                // NearbyPagerContent and stay out of this composable's scope.
                NearbyPagerContent(
                    scope,
                    pagerState,
                    viewModel,
                    profiles,
                    isLoading,
                    statusMessage,
                    currentUser,
                    snackbarMessage,
                    incomingLikes,
                    nearbyMatches,
                    nearbyProfileVisitors,
                    hasVisitorsSubscription,
                    myNearbyQuestions,
                    fontSizeMultiplier,
                    onNavigateToNearbyDetail,
                    onNavigateToNearbyChat
                ).run { invoke(it) }
            }
        }
    }
}
