/*
 * Renders the live room for one creator, using the activity's shared view model, and the back
 * callback pops this entry.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.LiveRoomScreen

/** Shows LiveRoomScreen for the entry's "creatorId" argument. */
class LiveRoomRoute(
    private val mainActivity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // Without a creatorId argument nothing is drawn, because the composable returns
                // before it calls LiveRoomScreen.
                val creatorId = entry.arguments?.getString("creatorId") ?: return
                LiveRoomScreen(
                    creatorId = creatorId,
                    viewModel = mainActivity.viewModel,
                    onBack    = { navController.popBackStack() }
                )
            }

}
