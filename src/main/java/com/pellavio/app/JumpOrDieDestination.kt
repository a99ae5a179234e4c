/*
 * Places the jump or die screen in navigation, giving it the activity's view model and one
 * callback, which moves on to the single-player games route.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.JumpOrDieScreen

/** Shows [JumpOrDieScreen]; its callback opens single-player games and drops `jump_or_die_solo` from the back stack. */
internal class JumpOrDieDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val viewModel = activity.viewModel

        JumpOrDieScreen(
            viewModel = viewModel,
            onPlaySolo = {
                navController.navigate("games_singleplayer") {
                    // inclusive pops jump_or_die_solo itself and everything above it, so going
                    // back from games_singleplayer lands below that entry; if the route is absent,
                    // nothing is popped.
                    popUpTo("jump_or_die_solo") { inclusive = true }
                }
            }
        )
    }
}
