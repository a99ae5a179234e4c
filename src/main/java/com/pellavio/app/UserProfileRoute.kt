/*
 * Renders a profile for the id in the "userId" navigation argument, using the activity's shared
 * view model. Back pops the stack, and tapping another user pushes that user's sparks_profile
 * route.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.UserProfileView

/** Navigation destination showing a user's profile; the user comes from the "userId" argument. */
class UserProfileRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing bundle or argument gives "" instead of null, so the view always receives a
        // string id.
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        val viewModel = activity.viewModel
        UserProfileView(
            userId = userId,
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onUserClick = { targetUserId ->
                navController.navigate("sparks_profile/$targetUserId")
            }
        )
    }
}
