/*
 * Renders one page of a five-page nearby pager by dispatching on the page index to the matching
 * tab composable. Each tab's data comes from State holders captured at construction, and reading
 * their values during composition makes the page recompose when they change. User actions are
 * routed to MainViewModel, to the two navigation lambdas, or into the shared snackbarMessage
 * state, which is the only state this class writes. Accepting a like also moves the shared
 * pagerState to the messages page.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.NearbyAnonQuestion
import com.pellavio.app.data.network.NearbyLikeIncoming
import com.pellavio.app.data.network.NearbyMatch
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.data.network.NearbyProfileVisitor
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.acceptLike
import com.pellavio.app.ui.loadNearbyProfileById
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor receives State holders rather than plain values, so every recomposition of
 * invoke sees the current data.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class NearbyPagerContent(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val viewModel: MainViewModel,
    private val profiles: State<List<NearbyProfileResponse>>,
    private val isLoading: State<Boolean>,
    private val statusMessage: State<String>,
    private val currentUser: State<UserEntity?>,
    private val snackbarMessage: MutableState<String?>,
    private val incomingLikes: State<List<NearbyLikeIncoming>>,
    private val nearbyMatches: State<List<NearbyMatch>>,
    private val nearbyProfileVisitors: State<List<NearbyProfileVisitor>>,
    private val hasVisitorsSubscription: State<Boolean>,
    private val myNearbyQuestions: State<List<NearbyAnonQuestion>>,
    private val fontSizeMultiplier: Float,
    private val onNavigateToNearbyDetail: (String) -> Unit,
    private val onNavigateToNearbyChat: (String) -> Unit
) {
    // Pages: 0 profiles, 1 incoming likes, 2 messages, 3 visitors, 4 questions.
    @Composable
    fun PagerScope.invoke(page: Int) {
        // The when has no else branch, so any index outside 0..4 renders nothing.
        when (page) {
            // The user counts as discoverable only when currentUser is non-null and ageVerified is
            // exactly true; with no user, myUserId falls back to an empty string. A profile click
            // issues the load before navigating to the detail route.
            0 -> NearbyProfileListTab(
                    profiles = profiles.value, isLoading = isLoading.value,
                    statusMessage = statusMessage.value, viewModel = viewModel, fontSizeMultiplier = fontSizeMultiplier,
                    isDiscoverable = currentUser.value?.ageVerified == true,
                    myUserId = currentUser.value?.userId ?: "",
                    onVerifyAge = { snackbarMessage.value = "Bitte verifiziere erst dein Alter." },
                    onProfileClick = { userId -> viewModel.loadNearbyProfileById(userId); onNavigateToNearbyDetail(userId) }
                )
            // Because scrollToPage is a suspend function, it is launched in the captured scope to
            // reach page 2 (messages) after accepting; rejecting leaves the pager where it is.
            1 -> NearbyMatchesTab(likes = incomingLikes.value,
                    onAccept = { likeId -> viewModel.acceptLike(likeId); scope.launch { pagerState.scrollToPage(2) } },
                    onReject = { likeId -> viewModel.rejectLike(likeId) })
            // Match clicks open the chat by match id, while profile clicks use the partner id in
            // the same load-then-navigate order as page 0.
            2 -> NearbyMessagesTab(matches = nearbyMatches.value,
                    onMatchClick = { matchId -> onNavigateToNearbyChat(matchId) },
                    onProfileClick = { partnerId -> viewModel.loadNearbyProfileById(partnerId); onNavigateToNearbyDetail(partnerId) })
            // userStyx is 0 when no user is loaded, and any purchase error string is shown in the
            // snackbar unchanged.
            3 -> NearbyVisitorsTab(visitors = nearbyProfileVisitors.value, hasSubscription = hasVisitorsSubscription.value,
                    userStyx = currentUser.value?.styx ?: 0,
                    onPurchase = { viewModel.subscribeToNearbyVisitors(
                        onSuccess = { snackbarMessage.value = "Aufrufe freigeschaltet! 300 Styx abgezogen." },
                        onError = { err -> snackbarMessage.value = err })
                    },
                    onProfileClick = { _ -> })
            // This tab receives the view model directly and reports its own messages through the
            // shared snackbar state.
            4 -> NearbyQuestionsTab(questions = myNearbyQuestions.value, viewModel = viewModel,
                    onSnackbar = { msg -> snackbarMessage.value = msg })
        }
    }
}
