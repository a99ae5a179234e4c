/*
 * Renders the media grant screen for one request with the activity's shared view model, and when
 * the screen reports done, this entry is popped off the back stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.NocturnMediaGrantScreen

/** Shows NocturnMediaGrantScreen for the entry's "requestId" argument. */
class NocturnMediaGrantRoute(
    private val mainActivity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // A missing requestId returns early and leaves this destination empty; unlike the
                // device approval routes, this route does not pass the activity to its screen.
                val requestId = entry.arguments?.getString("requestId") ?: return
                NocturnMediaGrantScreen(
                    requestId   = requestId,
                    viewModel   = mainActivity.viewModel,
                    onDone      = { navController.popBackStack() }
                )
            }

}
