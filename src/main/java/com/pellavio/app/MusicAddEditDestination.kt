/*
 * Hosts the add/edit track screen, giving it the route's optional trackId and popping the back
 * stack when it goes back.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.MusicAddEditScreen

internal class MusicAddEditDestination(
    private val mainActivity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // A missing argument yields a null trackId, which is passed through without a default.
            val trackId = entry.arguments?.getString("trackId")
            MusicAddEditScreen(
                trackId = trackId,
                viewModel = mainActivity.viewModel,
                onBack = { navController.popBackStack() }
            )
        }
    }
