/*
 * Renders the family screen bound to the activity's shared view model; its back action pops the
 * navigation back stack to the previous destination.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.FamilyScreen

/** Navigation destination showing the family screen. */
class FamilyRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Read from the activity, so this screen shares state with the other routes that use
        // activity.viewModel.
        val viewModel = activity.viewModel
        FamilyScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
