/*
 * Builds the page content for the sparks pager: each page fetches its spark and shows nothing for
 * an index out of range. Otherwise it hands SparksPage the current page, the user and cast state,
 * and remembered callbacks that write shared engagement and controls state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel

/** Inhalt einer Seite im vertikalen Sparks-Pager; leere Seiten werden uebersprungen. */
internal fun sparksPagerItem(
    sparks: List<CreatorContentResponse>,
    pagerState: PagerState,
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToLiveRoom: (String) -> Unit,
    onNavigateToSparksProfile: (String) -> Unit,
    onNavigateToSoundScreen: (String) -> Unit,
    onNavigateToSparkEditor: (String) -> Unit,
    fontSizeMultiplier: Float,
    currentUser: State<UserEntity?>,
    castConnected: State<Boolean>,
    engagedSparkIds: MutableState<Set<String>>,
    showControls: MutableState<Boolean>
): @Composable PagerScope.(Int) -> Unit = item@{ page ->
    val spark = sparks.getOrNull(page) ?: return@item
    // Reading pagerState here makes a page change recompose every composed page.
    val currentPage = pagerState.currentPage
    // The callback is reused until viewModel or spark changes.
    val onLikeDouble: () -> Unit = remember(viewModel, spark) { LikeContentClick(viewModel, spark) }
    // Adding an id already in the set leaves it unchanged, so repeated engagement is harmless.
    val onContentEngaged: () -> Unit = remember(spark) {
        { engagedSparkIds.value = engagedSparkIds.value + spark.id }
    }
    // A keyless remember keeps the showControls captured at first composition.
    val onShowControls: (Boolean) -> Unit = remember { { visible -> showControls.value = visible } }
    // Reading currentUser and castConnected here recomposes the page when either changes.
    SparksPage(
        spark = spark, page = page, currentPage = currentPage,
        currentUser = currentUser.value, viewModel = viewModel,
        castConnected = castConnected.value,
        onNavigateBack = onNavigateBack,
        onNavigateToLiveRoom = onNavigateToLiveRoom,
        onNavigateToSparksProfile = onNavigateToSparksProfile,
        onNavigateToSoundScreen = onNavigateToSoundScreen,
        onNavigateToSparkEditor = onNavigateToSparkEditor,
        onLikeDouble = onLikeDouble,
        onContentEngaged = onContentEngaged,
        onShowControls = onShowControls,
        fontSizeMultiplier = fontSizeMultiplier
    )
}
