/*
 * Invoked with an animation scope and back stack entry like the other routes, it shows
 * StatusCreationScreen with the activity's view model and a back action that pops the navigation
 * back stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.StatusCreationScreen

internal class StatusCreationRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        StatusCreationScreen(
            viewModel = activity.viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
