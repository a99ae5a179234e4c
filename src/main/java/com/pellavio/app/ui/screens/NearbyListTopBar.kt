/*
 * Builds the top app bar of the nearby-profiles list screen. The title comes from a shared
 * composable in NearbyListScreenSingletons, and every parameter is forwarded unchanged to
 * NearbyListTopBarActions, which draws the action buttons. State and MutableState holders are
 * passed as objects rather than unwrapped values, so their values are read and written inside the
 * actions code, not here.
 */
package com.pellavio.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * ExperimentalMaterial3Api covers TopAppBar and its defaults, and ExperimentalFoundationApi covers
 * the PagerState parameter.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun NearbyListTopBar(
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
    // The container uses the theme's surface color and action icons use onSurface, so the bar
    // follows the active color scheme.
    TopAppBar(
        title = NearbyListScreenSingletons.titleContent,
        actions = {
            NearbyListTopBarActions(
                hasNearbyProfile,
                scope,
                pagerState,
                nearbyOnboardPrefs,
                onNavigateToProfile,
                viewModel,
                userPrefs,
                openQuestionsCount,
                showOnboardingHint,
                profileIconScale,
                hiddenProfiles,
                showHiddenDialog,
                showSettingsDialog
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            actionIconContentColor = MaterialTheme.colorScheme.onSurface
        )
    )
}
