/*
 * Shows the nearby detail screen bound to the activity's shared view model. Back pops the current
 * entry, and picking a profile pushes a sparks profile route built from its uid.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.NearbyDetailScreen

internal class NearbyDetailRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
            val viewModel = activity.viewModel
            NearbyDetailScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onProfileClick = { uid ->
                    navController.navigate("sparks_profile/$uid")
                }
            )
    }
}
