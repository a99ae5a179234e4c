/*
 * Shows the sound screen for one spark named by the route's sparkId argument and sends both of its
 * actions to the spark feed through the shared view model. Watching a spark clears any feed
 * override and queues that spark's id. Using a sound stores its origin spark and music details as
 * pending sound data, which the spark editor destination later reads.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.screens.SparkSoundScreen

// ═══════════════════════════════════════════════════════════════════════════
// Navigation Helpers
// ═══════════════════════════════════════════════════════════════════════════

internal class SparkSoundDestination(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                // An absent argument becomes an empty id, which is passed to the screen unchanged.
                val sparkIdParam = backStackEntry.arguments?.getString("sparkId") ?: ""
                // In onWatchSpark the override is cleared before navigating and the pending id set
                // afterwards; launchSingleTop reuses a sparks_feed entry already on top instead of
                // stacking a copy.
                SparkSoundScreen(
                    spark_id = sparkIdParam,
                    viewModel = activity.viewModel,
                    onBack = { navController.popBackStack() },
                    onWatchSpark = { sparkId ->
                        activity.viewModel.setSparkFeedOverride(null)
                        navController.navigate("sparks_feed") { launchSingleTop = true }
                        activity.viewModel.setPendingSparkId(sparkId)
                    },
                    onUseSound = { soundOriginSparkId, musicTitle, musicArtist, musicCoverUrl ->
                        activity.viewModel.setPendingSoundData(MainViewModel.PendingSoundData(
                            soundOriginSparkId = soundOriginSparkId,
                            musicTitle = musicTitle,
                            musicArtist = musicArtist,
                            musicCoverUrl = musicCoverUrl
                        ))
                        navController.navigate("sparks_feed") { launchSingleTop = true }
                    }
                )
    }
}
