/*
 * Shows the creator application screen for one navigation entry, taking the opening tab from the
 * entry's arguments and popping the back stack on back.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.CreatorBewerbungScreen

class CreatorBewerbungRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        CreatorBewerbungScreen(
            viewModel = activity.viewModel,
            startTab = backStackEntry.arguments?.getInt("startTab") ?: 0,
            onBack = { navController.popBackStack() }
        )
    }
}
