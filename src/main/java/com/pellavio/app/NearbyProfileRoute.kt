/*
 * Shows the nearby profile screen bound to the activity's shared view model, and handles back by
 * popping the navigation back stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.NearbyProfileScreen

internal class NearbyProfileRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
            val viewModel = activity.viewModel
            NearbyProfileScreen(
                viewModel = viewModel,
                onBackClick = { navController.popBackStack() }
            )
    }
}
