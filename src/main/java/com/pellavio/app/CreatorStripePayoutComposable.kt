/*
 * Shows the creator payout screen for a navigation destination. It passes the activity's shared
 * view model and a remembered back action that pops one entry off the navigation stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.CreatorStripePayoutScreen

class CreatorStripePayoutComposable(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // Remembered per navController so each recomposition passes the same callback; the
        // trailing Unit discards popBackStack's Boolean so the lambda returns Unit.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        CreatorStripePayoutScreen(viewModel, onBack)
    }
}
