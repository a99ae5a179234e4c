/*
 * Hosts the pinball screen with the activity's view model; leaving just pops the back stack,
 * returning to whatever screen opened it.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.PinballScreen

internal class PinballDestination(
    private val mainActivity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            PinballScreen(
                viewModel = mainActivity.viewModel,
                onBack = { navController.popBackStack() }
            )
        }
    }
