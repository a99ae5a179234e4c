/*
 * Renders the document viewer with the activity's shared view model and the nav controller itself,
 * so the screen drives its own navigation instead of taking callbacks; no entry arguments are
 * read.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.DocumentViewerScreen

/** Shows DocumentViewerScreen. */
class DocumentViewerRoute(
    private val mainActivity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, it: NavBackStackEntry) {
        DocumentViewerScreen(
            viewModel       = mainActivity.viewModel,
            navController   = navController
        )
    }

}
