/*
 * Renders the info screen without a view model; its only action, going back, pops the navigation
 * back stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.InfoScreen

/** Navigation destination showing the info screen. */
class InfoRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Popping returns to whichever destination pushed this one.
        InfoScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
