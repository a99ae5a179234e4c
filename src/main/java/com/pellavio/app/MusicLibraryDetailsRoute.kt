/*
 * Decodes the url, title and artist navigation arguments as UTF-8 and shows
 * LetheMusicLibaryDetails with them, the activity's view model and a back action that pops the
 * back stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.LetheMusicLibaryDetails
import java.net.URLDecoder

internal class MusicLibraryDetailsRoute(private val activity: MainActivity, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val decodedLink = URLDecoder.decode(entry.arguments?.getString("url") ?: "", "UTF-8")
        // A missing or blank title or artist is passed as null rather than empty text, while a
        // missing url stays an empty string.
        val decodedTitle = URLDecoder.decode(entry.arguments?.getString("title") ?: "", "UTF-8").ifBlank { null }
        val decodedArtist = URLDecoder.decode(entry.arguments?.getString("artist") ?: "", "UTF-8").ifBlank { null }
        LetheMusicLibaryDetails(decodedLink, decodedTitle, decodedArtist, viewModel = activity.viewModel, onBack = { navController.popBackStack() })
    }
}
