/*
 * Shows the content editor screen for a navigation destination. It hands over the activity's
 * shared view model and the navigation controller itself, so the screen does its own navigation.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.ContentEditorScreen

class ContentEditorComposable(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // The third parameter keeps its default; only the fourth is passed.
        ContentEditorScreen(viewModel, navController, initialTab = 0)
    }
}
