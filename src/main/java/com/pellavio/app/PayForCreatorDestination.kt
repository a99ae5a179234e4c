/*
 * Binds the pay-for-creator screen to navigation; it takes no activity or view model, only the nav
 * controller that its two callbacks drive.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.PayForCreatorScreen

/** Shows [PayForCreatorScreen] with back navigation and a link to `creator_apply`. */
internal class PayForCreatorDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // onCreatorApply pushes creator_apply on top, so going back from there returns to this
        // screen.
        PayForCreatorScreen(
            onBack = { navController.popBackStack() },
            onCreatorApply = { navController.navigate("creator_apply") },
        )
    }
}
