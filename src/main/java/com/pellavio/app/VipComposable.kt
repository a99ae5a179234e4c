/*
 * Shows the VIP screen with the activity's shared view model, handing it both the nav controller
 * and a back callback.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class VipComposable(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The screen gets the controller for its own navigation, while back is handled here as a
        // plain pop.
        com.pellavio.app.ui.screens.VipScreen(
            viewModel = activity.viewModel,
            navController = navController,
            onBack = { navController.popBackStack() },
        )
    }
}
