/*
 * Navigation destination that shows JumpOrDieScreen with the activity's shared view model; the
 * back stack entry is not read.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.JumpOrDieScreen

@Composable
fun AnimatedContentScope.JumpOrDieRoute(
    activity: MainActivity,
    navController: NavHostController,
    it: NavBackStackEntry
) {
    val vm = activity.viewModel
    // Keyed on the controller, so recompositions reuse one lambda unless the controller changes.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    JumpOrDieScreen(viewModel = vm, onBack = onBack)
}
