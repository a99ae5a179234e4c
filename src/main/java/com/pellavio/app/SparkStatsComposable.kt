/*
 * Shows the spark stats screen for a navigation destination. It passes the activity's shared view
 * model and a remembered back action that pops the navigation back stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.SparkStatsScreen

class SparkStatsComposable(
    private val activity: com.pellavio.app.MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // Remembered per navController so recompositions pass the same callback; the trailing Unit
        // makes the lambda return Unit instead of popBackStack's Boolean.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        SparkStatsScreen(viewModel, onBack)
    }
}
