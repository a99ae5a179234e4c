/*
 * Hosts the blocked users list inside navigation; the screen gets the view model owned by the
 * activity, and its back action pops the current entry.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.BlockedUsersScreen

/** Shows [BlockedUsersScreen] with back navigation. */
internal class BlockedUsersDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The view model is fetched from the activity on every recomposition, as in the other
        // destinations here.
        val vm = activity.viewModel

        BlockedUsersScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
        )
    }
}
