/*
 * Shows the devices screen for a navigation destination. It passes the activity's shared view
 * model and a back action that pops the navigation back stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.DevicesScreen

class DevicesComposable(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // Keyed on navController so the lambda survives recomposition; the trailing Unit discards
        // popBackStack's Boolean result.
        val onBack = androidx.compose.runtime.remember(navController) { { navController.popBackStack(); Unit } }
        DevicesScreen(viewModel, onBack)
    }
}
