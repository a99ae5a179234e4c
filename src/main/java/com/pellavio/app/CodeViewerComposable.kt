/*
 * Shows the code viewer screen for a navigation destination by passing it the activity's shared
 * view model and the nav controller.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Vista de código para el navGraph. */
internal class CodeViewerComposable(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The screen receives the whole controller instead of callbacks, so it decides its own
        // navigation.
        com.pellavio.app.ui.screens.CodeViewerScreen(
            viewModel = activity.viewModel,
            navController = navController,
        )
    }
}
