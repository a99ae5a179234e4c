/*
 * Takes a processed spark handed back through a back stack entry's saved state and starts its
 * upload. It reads the pending values from State holders and removes the matching saved-state
 * keys. It then calls the view model's HLS upload. When that upload reports a video, it reloads
 * the spark feed on the activity's lifecycle scope.
 */
package com.pellavio.app

import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import com.pellavio.app.ui.loadVipFeed
import android.net.Uri
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

internal fun uploadProcessedSpark(
    processedSparkUri: State<String?>,
    entry: NavBackStackEntry,
    activity: MainActivity,
    processedSoundOriginId: State<String?>,
    processedMusicTitle: State<String?>,
    processedMusicArtist: State<String?>,
    processedMusicCoverUrl: State<String?>,
    processedSparkTitle: State<String?>,
    processedSparkCategory: State<String?>,
    processedSparkDesc: State<String?>,
) {
    // With no pending URI it returns at once, before any key is removed or any upload starts.
    val uriStr = processedSparkUri.value ?: return
    // Title, category and description are removed here, but their values are still read later from
    // their State holders when the upload call is built.
    entry.savedStateHandle.remove<String>("processed_spark_uri")
    entry.savedStateHandle.remove<String>("processed_spark_title")
    entry.savedStateHandle.remove<String>("processed_spark_description")
    entry.savedStateHandle.remove<String>("processed_spark_category")
    // The sound and music values are copied into locals before their saved-state keys are removed.
    val soundOriginId = processedSoundOriginId.value
    val musicTitle = processedMusicTitle.value
    val musicArtist = processedMusicArtist.value
    val musicCoverUrl = processedMusicCoverUrl.value
    entry.savedStateHandle.remove<String>("processed_spark_sound_origin_id")
    entry.savedStateHandle.remove<String>("processed_spark_music_title")
    entry.savedStateHandle.remove<String>("processed_spark_music_artist")
    entry.savedStateHandle.remove<String>("processed_spark_music_cover_url")
    // A missing title becomes an empty string. Category, description and the music fields are
    // passed on as null when absent.
    activity.viewModel.uploadSparkHls(
        uri = Uri.parse(uriStr),
        title = processedSparkTitle.value.orEmpty(),
        category = processedSparkCategory.value,
        description = processedSparkDesc.value,
        soundOriginId = soundOriginId,
        musicTitle = musicTitle,
        musicArtist = musicArtist,
        musicCoverUrl = musicCoverUrl,
    ) { video, _ ->
        if (video != null) {
            // The feed reload runs only when the callback's first value is non-null. The
            // callback's second value is ignored.
            activity.lifecycleScope.launch { activity.viewModel.loadVipFeed(category = "spark") }
        }
    }
}
