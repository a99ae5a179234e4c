/*
 * Shows the content editor for an existing item by reading the contentId route argument and
 * passing it to the editor screen, along with the activity's view model and the nav controller.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.ContentEditorScreen

class EditContentEditorDestination(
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
        // This is null when the entry has no arguments or no contentId, and the screen then
        // receives null.
        val contentId = backStackEntry.arguments?.getString("contentId")
        ContentEditorScreen(viewModel = viewModel, navController = nav, contentId = contentId)
    }
}
