/*
 * Shows the contact import screen for a navigation destination, using the activity's shared view
 * model.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Importar contactos. */
internal class ContactImportComposable(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Going back simply pops the back stack, which returns to whichever destination opened
        // this one.
        com.pellavio.app.ui.screens.ContactImportScreen(
            viewModel = activity.viewModel,
            onBack = { navController.popBackStack() },
        )
    }
}
