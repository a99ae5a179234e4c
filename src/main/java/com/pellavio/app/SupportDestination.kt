/*
 * Puts the support screen on the navigation graph with the activity's view model, and routes its
 * back action to the nav controller.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.SupportScreen

/** Shows [SupportScreen] with back navigation. */
internal class SupportDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The view model comes from the same source as in the other destinations here: the one
        // held by the activity.
        val vm = activity.viewModel

        SupportScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
        )
    }
}
