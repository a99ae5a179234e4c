/*
 * Shows StatusViewer for the entry's statusId argument and turns its callbacks into navigation.
 * Music links open the music_library_details route with url, title and artist URL-encoded as
 * UTF-8, the form MusicLibraryDetailsRoute decodes. Profile taps open user_profile with the uid as
 * a path segment.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.StatusViewer
import java.net.URLEncoder

internal class StatusViewerRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val statusId = backStackEntry.arguments?.getString("statusId") ?: ""
        StatusViewer(
            statusId = statusId,
            viewModel = activity.viewModel,
            onBack = { navController.popBackStack() },
            onNavigateToLetheMusic = { link, title, artist ->
                val encodedLink = URLEncoder.encode(link, "UTF-8")
                val encodedTitle = URLEncoder.encode(title ?: "", "UTF-8")
                val encodedArtist = URLEncoder.encode(artist ?: "", "UTF-8")
                navController.navigate("music_library_details?url=$encodedLink&title=$encodedTitle&artist=$encodedArtist")
            },
            onNavigateToProfile = { uid ->
                navController.navigate("user_profile/$uid")
            }
        )
    }
}
