package com.pellavio.app

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import com.pellavio.app.data.network.MusicResponse
import com.pellavio.app.ui.loadVipFeed
import com.pellavio.app.ui.uploadSparkImages
import kotlinx.coroutines.launch

/**
 * Uploads the spark's images linked to the track chosen in the music picker and pops back when the
 * upload finishes. [onResult] gets the progress as a Float: 0.3 once the track is known, then the
 * upload's own progress p mapped onto 0.3..1.0, and 1.0 at the end. The snip, if any, is sent as
 * the spark's audio. The feed reloads only on success; the editor pops back either way.
 */
internal fun handleMusicResult(
    onResult: (Any) -> Unit,
    activity: MainActivity,
    list: List<*>,
    title: String,
    description: String,
    category: String,
    soundId: String,
    musicTitle: String,
    musicArtist: String,
    musicCoverUrl: String,
    navController: NavHostController,
    selectedMusic: MusicResponse,
    snipUrl: String?
) {
    onResult(0.3f)
    activity.lifecycleScope.launch {
        activity.viewModel.uploadSparkImages(
            uris = list.filterIsInstance<Uri>(),
            audioUri = snipUrl?.let(Uri::parse),
            title = title,
            description = description,
            category = category,
            musicTitle = musicTitle,
            musicArtist = musicArtist,
            musicCoverUrl = musicCoverUrl,
            soundOriginSparkId = soundId.ifBlank { null },
            musicId = selectedMusic.id.ifBlank { null },
            onProgress = { p -> onResult(0.3f + p * 0.7f) }
        ) { uploadedSpark, _ ->
            onResult(1f)
            if (uploadedSpark != null) activity.lifecycleScope.launch { activity.viewModel.loadVipFeed(type = "spark") }
            navController.popBackStack()
        }
    }
}
