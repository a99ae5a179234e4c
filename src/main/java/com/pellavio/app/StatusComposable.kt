/*
 * Shows the status list and turns its create and open actions into navigation routes, using the
 * activity's shared view model.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Lista de estados. */
internal class StatusComposable(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // All three create callbacks, including media picking, navigate to status_create. Opening
        // a status puts its id into the route, so id 42 becomes status_view/42.
        com.pellavio.app.ui.screens.StatusScreen(
            viewModel = activity.viewModel,
            onCreateStatus = { navController.navigate("status_create") },
            onCreateTextStatus = { navController.navigate("status_create") },
            onPickStatusMedia = { uri -> navController.navigate("status_create") },
            onOpenStatus = { statusId -> navController.navigate("status_view/$statusId") },
        )
    }
}
