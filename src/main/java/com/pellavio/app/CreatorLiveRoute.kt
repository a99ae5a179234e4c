/*
 * Renders the creator live screen for one back stack entry, taking creatorId from the entry's
 * arguments and the stream config from the activity's shared view model.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.CreatorLiveScreen

/** Shows CreatorLiveScreen with the pending live stream config. */
class CreatorLiveRoute(
    private val mainActivity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // With no creatorId argument the composable returns early and draws nothing for
                // this entry.
                val creatorId = entry.arguments?.getString("creatorId") ?: return
                // streamConfig is read from the view model at composition time, and
                // LiveStreamConfigRoute sets it just before it navigates to creator_live.
                CreatorLiveScreen(
                    creatorId    = creatorId,
                    viewModel    = mainActivity.viewModel,
                    streamConfig = mainActivity.viewModel.pendingLiveStreamConfig,
                    onBack       = { navController.popBackStack() }
                )
            }

}
