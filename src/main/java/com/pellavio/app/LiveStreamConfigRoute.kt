/*
 * Renders the stream setup screen and hands the chosen config to the creator live screen through
 * the shared view model, because the route it navigates to carries only the creatorId.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.LiveStreamConfigScreen

/** Shows LiveStreamConfigScreen; going live stores the config and opens the creator live route. */
class LiveStreamConfigRoute(
    private val mainActivity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // creatorId is needed to build the creator_live route, so without it nothing is
                // drawn.
                val creatorId = entry.arguments?.getString("creatorId") ?: return
                // The config is stored before the navigate call so that it is already in place
                // when the creator_live destination composes and reads it.
                LiveStreamConfigScreen(
                    viewModel = mainActivity.viewModel,
                    onGoLive  = { config ->
                        mainActivity.viewModel.pendingLiveStreamConfig = config
                        navController.navigate("creator_live/$creatorId")
                    },
                    onBack    = { navController.popBackStack() }
                )
            }

}
