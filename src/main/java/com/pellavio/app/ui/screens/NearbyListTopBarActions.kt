/*
 * Draws the top bar's action buttons in this order: open questions, profile, hidden profiles,
 * refresh and settings. The first appears only when there is a nearby profile, and the third only
 * when hidden profiles exist, so the row holds three to five buttons. Buttons act by setting
 * MutableState flags, calling dismissHint or reload, or launching suspend work in the passed
 * scope.
 */
package com.pellavio.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadIncomingLikes
import com.pellavio.app.ui.loadNearbyMatches
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on RowScope so it can be called from TopAppBar's actions slot.
 */
@Composable
internal fun RowScope.NearbyListTopBarActions(
    hasNearbyProfile: Boolean,
    scope: CoroutineScope,
    pagerState: PagerState,
    nearbyOnboardPrefs: SharedPreferences,
    onNavigateToProfile: () -> Unit,
    viewModel: MainViewModel,
    userPrefs: State<UserPreferences>,
    openQuestionsCount: State<Int>,
    showOnboardingHint: MutableState<Boolean>,
    profileIconScale: Float,
    hiddenProfiles: State<List<NearbyProfileResponse>>,
    showHiddenDialog: MutableState<Boolean>,
    showSettingsDialog: MutableState<Boolean>
) {
    if (hasNearbyProfile) {
        // animateScrollToPage suspends, so it is launched in the caller's scope and animates to
        // page 0.
        IconButton(onClick = {
            scope.launch { pagerState.animateScrollToPage(0) }
        }) {
            NearbyListScreenSingletons.OpenQuestionsIcon(openQuestionsCount)
        }
    }
    // The hint is dismissed before navigating, with the same call the hint row's close button
    // makes.
    IconButton(onClick = {
        dismissHint(nearbyOnboardPrefs, showOnboardingHint)
        onNavigateToProfile()
    }) {
        NearbyListScreenSingletons.ProfileIcon(
            profileIconScale,
            showOnboardingHint
        )
    }
    // hiddenProfiles.value is read here, so the button appears or disappears as that list changes.
    if (hiddenProfiles.value.isNotEmpty()) {
        IconButton(onClick = { showHiddenDialog.value = true }) {
            NearbyListScreenSingletons.HiddenProfilesIcon(hiddenProfiles)
        }
    }
    // Refresh nearby profiles, incoming likes and matches
    IconButton(
        onClick = {
            reload(viewModel, userPrefs)
            scope.launch { viewModel.loadIncomingLikes(); viewModel.loadNearbyMatches() }
        },
        content = NearbyListScreenSingletons.refreshIcon
    )
    IconButton(
        onClick = { showSettingsDialog.value = true },
        content = NearbyListScreenSingletons.settingsIcon
    )
}
