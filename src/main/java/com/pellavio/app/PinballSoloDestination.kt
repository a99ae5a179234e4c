/*
 * Hosts the same pinball screen as the pinball route, but leaving navigates explicitly to the
 * single-player games route.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.PinballScreen

internal class PinballSoloDestination(
    private val mainActivity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            PinballScreen(
                viewModel = mainActivity.viewModel,
                onBack = {
                    navController.navigate("games_singleplayer") {
                        // Dropping pinball_solo inclusively keeps the finished game off the back
                        // stack beneath the games list.
                        popUpTo("pinball_solo") { inclusive = true }
                    }
                }
            )
        }
    }
