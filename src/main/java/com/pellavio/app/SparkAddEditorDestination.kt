/*
 * Shows the spark editor for a video passed as a navigation argument and seeds it with any pending
 * sound chosen earlier. The pending sound is read from the view model, kept for the life of this
 * composition and then cleared, so only this editor visit uses it. On post, the result and the
 * kept sound fields go into the previous entry's saved state, and then the screen pops.
 */
package com.pellavio.app

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.SparkAddEditorScreen

class SparkAddEditorDestination(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument or bundle becomes an empty string, which leads to the pop-back
        // branch.
        val videoUriStr = entry.arguments?.getString("videoUri") ?: ""
        if (videoUriStr.isNotBlank()) {
            val videoUri = Uri.parse(Uri.decode(videoUriStr))
            val currentPendingSound = activity.viewModel.pendingSoundData.collectAsState().value
            // The snapshot is taken once. Without remember, the clear below would recompose with
            // null and lose the sound fields that the editor and the result rely on.
            val pendingSound = remember { currentPendingSound }
            LaunchedEffect(Unit) { clearPendingSound(activity) }
            SparkAddEditorScreen(
                viewModel = activity.viewModel,
                videoUri = videoUri,
                soundOriginSparkId = pendingSound?.soundOriginSparkId,
                musicTitle = pendingSound?.musicTitle,
                musicArtist = pendingSound?.musicArtist,
                musicCoverUrl = pendingSound?.musicCoverUrl,
                onPostCreated = { processedUri, title, description, category ->
                    // Hand the edited spark back to the previous screen before leaving
                    navController.previousBackStackEntry?.savedStateHandle?.apply {
                        set("processed_spark_uri", processedUri.toString())
                        set("processed_spark_title", title)
                        set("processed_spark_description", description)
                        set("processed_spark_category", category)
                        set("processed_spark_sound_origin_id", pendingSound?.soundOriginSparkId)
                        set("processed_spark_music_title", pendingSound?.musicTitle)
                        set("processed_spark_music_artist", pendingSound?.musicArtist)
                        set("processed_spark_music_cover_url", pendingSound?.musicCoverUrl)
                    }
                    navController.popBackStack()
                },
                onBack = { navController.popBackStack() }
            )
        } else {
            // Popping inside an effect keeps navigation out of composition and makes it run only
            // once.
            LaunchedEffect(Unit) { navController.popBackStack() }
        }
    }
}
