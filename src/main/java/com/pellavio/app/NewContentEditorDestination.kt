/*
 * Shows the content editor for a new item, passing the activity's view model and the nav
 * controller with no contentId.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.ContentEditorScreen

class NewContentEditorDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val viewModel = activity.viewModel
        val nav = navController
        // Omitting contentId leaves the screen's default value in place, and initialTab 1 opens
        // the editor on a specific tab instead of the default.
        ContentEditorScreen(viewModel = viewModel, navController = nav, initialTab = 1)
    }
}
