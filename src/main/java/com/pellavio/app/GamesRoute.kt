/*
 * Renders the games list with the activity's shared view model and turns each game selection into
 * a navigation to that game's route: "tilt_n_drop", "jump_or_die" or "pinball".
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.GamesScreen

/** Navigation destination showing the games list. */
class GamesRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // Each game callback pushes a new entry above this one, so backing out of a game returns
        // to this list, while onBack pops the list itself.
        GamesScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onOpenTiltNDrop = { navController.navigate("tilt_n_drop") },
            onOpenJumpOrDie = { navController.navigate("jump_or_die") },
            onOpenPinball = { navController.navigate("pinball") },
            1
        )
    }
}
