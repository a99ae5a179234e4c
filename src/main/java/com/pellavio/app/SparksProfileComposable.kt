/*
 * Shows a spark creator's profile, taking the creator id from the route arguments and mapping the
 * screen's callbacks onto back-stack pops or a push of the stats route.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Perfil de creador de sparks. */
internal class SparksProfileComposable(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or a missing creatorId key gives an empty string, so the
        // screen always gets a non-null id.
        val creatorId = backStackEntry.arguments?.getString("creatorId").orEmpty()
        // Both onBack and onCreatorProfile pop the back stack, while onOpenStats pushes
        // spark_stats on top of this profile.
        com.pellavio.app.ui.screens.SparksProfileScreen(
            creatorId = creatorId,
            viewModel = activity.viewModel,
            onBack = { navController.popBackStack() },
            onCreatorProfile = { navController.popBackStack() },
            onOpenStats = { navController.navigate("spark_stats") },
        )
    }
}
