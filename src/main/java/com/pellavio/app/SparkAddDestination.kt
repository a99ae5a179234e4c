/*
 * Builds the spark editor destination from a pipe-separated list of encoded URIs in the route
 * arguments, and picks one of three upload paths when the editor submits. Pending sound data from
 * the shared view model prefills the editor's music fields. Every upload runs in the view model's
 * scope, reloads the VIP feed with type spark only on success, and pops the back stack either way.
 * Missing or unusable arguments close the destination at once.
 */
package com.pellavio.app

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.MusicResponse
import com.pellavio.app.ui.loadVipFeed
import com.pellavio.app.ui.saveApiMusicTrack
import com.pellavio.app.ui.screens.SparkAddEditorScreen
import com.pellavio.app.ui.uploadSparkImages
import kotlinx.coroutines.launch

internal class SparkAddDestination(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                // A missing bundle or key falls back to an empty string, which the blank check
                // treats as no input.
                val urisParam = backStackEntry.arguments?.getString("uris") ?: ""
                if (urisParam.isNotBlank()) {
                    val parsedUris = urisParam.split("|").mapNotNull {
                        try { Uri.parse(Uri.decode(it)) } catch(e: Exception) { null }
                    }
                    // Non-blank input always splits into at least one segment, so the list is
                    // empty only when every segment threw.
                    if (parsedUris.isNotEmpty()) {
                        val primaryUri = parsedUris.first()
                        val additionalUris = parsedUris.drop(1)
                        // Collected as state so the editor recomposes with the music fields once
                        // the restore below fills them.
                        val pendingSound = activity.viewModel.pendingSoundData.collectAsState().value
                        // Keyed on Unit, so the restore runs once when the destination enters
                        // composition, not on each recomposition.
                        LaunchedEffect(Unit) { activity.restorePendingSound() }
                        
                        // onProcessed returns results by writing four keys into the previous
                        // entry's saved state before popping; with no previous entry, only the pop
                        // happens.
                        SparkAddEditorScreen(
                            viewModel = activity.viewModel,
                            primaryUri = primaryUri,
                            additionalUris = additionalUris,
                            soundOriginSparkId = pendingSound?.soundOriginSparkId,
                            musicTitle = pendingSound?.musicTitle,
                            musicArtist = pendingSound?.musicArtist,
                            musicCoverUrl = pendingSound?.musicCoverUrl,
                            onProcessed = { processedUri, title, description, category ->
                                navController.previousBackStackEntry?.savedStateHandle?.apply {
                                    set("processed_spark_uri", processedUri.toString())
                                    set("processed_spark_title", title)
                                    set("processed_spark_description", description)
                                    set("processed_spark_category", category)
                                }
                                navController.popBackStack()
                            },
                            onUpload = { uris, title, description, category, theme, audioUri, location, mentions, processedVideoUri, musicTrackId, musicSource, processedVideoDuration, onProgress ->
                                if (processedVideoUri != null) {
                                    // A processed video takes precedence over any music selection
                                    // and is uploaded with no track id.
                                    activity.viewModel.viewModelScope.launch { activity.viewModel.uploadSparkImages(uris, processedVideoUri, title, description, category.orEmpty(), theme, audioUri, location, mentions, null, onProgress) { uploadedSpark, err ->
                                        onProgress(1f)
                                        // Progress is forced to 1 on completion even on failure;
                                        // the feed reload is launched separately, so the pop does
                                        // not wait for it.
                                        if (uploadedSpark != null) { activity.viewModel.viewModelScope.launch { activity.viewModel.loadVipFeed(type = "spark") } }
                                        navController.popBackStack()
                                    } }
                                } else if (musicTrackId != null && musicSource != null) {
                                    // Progress shows 5% while the track is saved; uploadWithMusic
                                    // then resumes at 30%.
                                    onProgress(0.05f)
                                    // The save result is forwarded even when it failed; a null
                                    // response just means the upload carries no track id.
                                    activity.viewModel.saveApiMusicTrack(musicTrackId, theme.orEmpty(), audioUri.orEmpty(), location.orEmpty(), musicSource, processedVideoDuration) { trackResponse, err ->
                                        uploadWithMusic(onProgress, activity, uris, title, description, category, theme, audioUri, location, mentions, navController, trackResponse, err)
                                    }
                                } else {
                                    // With no processed video and no complete music pair (both id
                                    // and source), the raw URIs are uploaded without a track.
                                    activity.viewModel.viewModelScope.launch { activity.viewModel.uploadSparkImages(uris, null, title, description, category.orEmpty(), theme, audioUri, location, mentions, null, onProgress = onProgress) { uploadedSpark, err ->
                                        onProgress(1f)
                                        if (uploadedSpark != null) { activity.viewModel.viewModelScope.launch { activity.viewModel.loadVipFeed(type = "spark") } }
                                        navController.popBackStack()
                                    } }
                                }
                            },
                            onCancel = {
                                navController.popBackStack()
                            }
                        )
                    } else {
                        // Pops from an effect rather than during composition, since popping
                        // directly in a composable would repeat on each recomposition.
                        LaunchedEffect(Unit) { navController.popBackStack() }
                    }
                } else {
                    LaunchedEffect(Unit) { navController.popBackStack() }
                }
    }

    private fun uploadWithMusic(
        onProgress: (Float) -> Unit,
        activity: MainActivity,
        uris: List<Uri>,
        title: String,
        description: String,
        category: String?,
        theme: String?,
        audioUri: String?,
        location: String?,
        mentions: String?,
        navController: NavHostController,
        trackResponse: MusicResponse?,
        error: String?
    ) {
        onProgress(0.3f)
        // Upload progress p is scaled to 0.3 + p × 0.7, so p = 0.5 reports 0.65 and p = 1 reports
        // 1.0.
        activity.viewModel.viewModelScope.launch { activity.viewModel.uploadSparkImages(uris, null, title, description, category.orEmpty(), theme, audioUri, location, mentions, trackResponse?.id, onProgress = { p -> onProgress(0.3f + p * 0.7f) }) { uploadedSpark, err ->
            onProgress(1f)
            if (uploadedSpark != null) { activity.viewModel.viewModelScope.launch { activity.viewModel.loadVipFeed(type = "spark") } }
            navController.popBackStack()
        } }
    }
}
