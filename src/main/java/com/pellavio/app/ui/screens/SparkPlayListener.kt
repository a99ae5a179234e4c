/*
 * Player listener that sends one VIEW interaction to the view model the first time playback
 * starts, with the seconds elapsed since viewStartMs; viewCounted is shared with the caller and
 * blocks repeats.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** View-Tracking: Zaehlt beim ersten Wiedergabestart einen View genau einmal. */
class SparkPlayListener internal constructor(
    private val spark: CreatorContentResponse,
    private val viewStartMs: MutableLongState,
    private val scope: CoroutineScope,
    private val viewCounted: MutableState<Boolean>,
    private val viewModel: MainViewModel
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Live sparks and sparks without a media URL are never counted.
        if (!isPlaying || viewCounted.value || spark.isLive || spark.mediaUrl == null) return
        viewCounted.value = true
        // The millisecond difference becomes fractional seconds, e.g. 3500 ms gives 3.5.
        val viewSec = (System.currentTimeMillis() - viewStartMs.longValue) / 1000f
        scope.launch { try { viewModel.trackSparkInteraction(spark.id, "VIEW", viewSec) } catch (_: Exception) {} }
    }
}
