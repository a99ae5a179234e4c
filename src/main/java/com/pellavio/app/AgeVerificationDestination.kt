/*
 * Wraps the age verification screen as a navigation destination, giving it the activity's view
 * model and turning its back callback into a back stack pop.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.AgeVerificationScreen

/** Shows [AgeVerificationScreen] with back navigation. */
internal class AgeVerificationDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val vm = activity.viewModel

        // onBack only pops, so the screen hands no result back to the previous entry.
        AgeVerificationScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
        )
    }
}
