/*
 * Shows the creators dashboard for a navigation destination. It passes the shared view model, a
 * back action, the navigation controller and a callback that pushes the payout route.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.CreatorsDashboard

class CreatorsDashboardComposable(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // Pushes "creator_stripe_payout" on top of the dashboard, so popping back from that route
        // returns here; remembered per navController.
        val onOpenStripePayout = remember(navController) {
            { navController.navigate("creator_stripe_payout") }
        }
        CreatorsDashboard(viewModel, onBack, navController, onOpenStripePayout)
    }
}
