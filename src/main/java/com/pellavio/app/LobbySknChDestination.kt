/*
 * Registers LobbySknChScreen as a destination that uses the activity's view model, with back
 * handled by popping the nav controller.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.LobbySknChScreen

/** Shows [LobbySknChScreen] with back navigation. */
internal class LobbySknChDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val vm = activity.viewModel

        // The screen decides when to call onBack; this class only maps it to popBackStack.
        LobbySknChScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
        )
    }
}
