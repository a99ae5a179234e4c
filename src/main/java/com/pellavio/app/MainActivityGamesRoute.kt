/*
 * Builds GamesScreen for a navigation entry, sharing the activity's viewModel and mapping its
 * callbacks onto the NavHostController: back pops the stack and each game opener navigates to a
 * fixed route string.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.GamesScreen

/**
 * Composable route wrapper for GamesScreen.
 * Navigation targets: tilt_n_drop, jump_or_die, pinball
 */
class MainActivityGamesRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per navController so recompositions reuse one lambda; the game openers are
        // recreated each time.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        GamesScreen(
            viewModel = activity.viewModel,
            onBack = onBack,
            onOpenTiltNDrop = { navController.navigate("tilt_n_drop") },
            onOpenJumpOrDie = { navController.navigate("jump_or_die") },
            onOpenPinball = { navController.navigate("pinball") }
        )
    }
}
