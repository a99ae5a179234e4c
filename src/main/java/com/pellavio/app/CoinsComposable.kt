/*
 * Shows the coins screen for a navigation destination. It passes the activity's shared view model
 * and a back action that pops the navigation back stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.CoinsScreen

class CoinsComposable(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // Keyed on navController so recompositions reuse the same lambda; the trailing Unit makes
        // the lambda return Unit rather than popBackStack's Boolean.
        val onBack = androidx.compose.runtime.remember(navController) { { navController.popBackStack(); Unit } }
        CoinsScreen(viewModel, onBack)
    }
}
