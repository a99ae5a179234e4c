/*
 * Renders the log viewer without a view model, wiring its back action to pop the navigation back
 * stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.LogViewerScreen

/** Navigation destination showing the log viewer. */
class LogViewerRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The route keeps only the controller, so popping is its only effect on navigation.
        LogViewerScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
