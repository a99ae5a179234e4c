/*
 * Renders FriendeWerbenScreen as a navigation destination, passing the activity's shared view
 * model and popping the back stack when the screen reports back; the scope and back-stack entry go
 * unused.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.FriendeWerbenScreen

internal class FriendWerbenDestination(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                FriendeWerbenScreen(
                    viewModel = activity.viewModel,
                    onBack = { navController.popBackStack() }
                )
    }
}
