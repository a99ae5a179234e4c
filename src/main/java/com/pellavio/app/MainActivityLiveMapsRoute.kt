/*
 * Shows LiveMapsScreen for a navigation entry, passing its chatId, the activity's viewModel and a
 * back action that pops the stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.LiveMapsScreen

/**
 * Composable route wrapper for LiveMapsScreen.
 * Parses the "chatId" navigation argument and wires in the back callback.
 */
class MainActivityLiveMapsRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without a chatId argument the route returns early and emits no UI, unlike the chat video
        // route, which falls back to an empty string.
        val chatId = backStackEntry.arguments?.getString("chatId") ?: return
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        LiveMapsScreen(
            chatId = chatId,
            viewModel = activity.viewModel,
            onBack = onBack
        )
    }
}
