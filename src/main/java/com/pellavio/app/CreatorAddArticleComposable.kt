/*
 * Shows the article-creation screen for a navigation destination with the activity's shared view
 * model, and gives it the navigation controller rather than a back callback.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.CreatorAddArticleScreen

class CreatorAddArticleComposable(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // Because the screen receives navController directly, any navigation after adding an
        // article is left to the screen.
        CreatorAddArticleScreen(viewModel, navController)
    }
}
