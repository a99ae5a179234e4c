package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks LOOP interactions for Sparks.
 * The loop event is sent once, on the first position discontinuity
 * with AUTO_TRANSITION reason, together with the seconds watched since [viewStartMs].
 */
class SparkLoopListener(
    private val scope: CoroutineScope,
    private val loopEventSent: MutableState<Boolean>,
    private val viewStartMs: MutableLongState,
    private val viewModel: MainViewModel,
    private val spark: CreatorContentResponse
) : Player.Listener {
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Detect loop: playback auto-transitions and no loop event was sent yet
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && !loopEventSent.value) {
            // The flag is set before the launch, so another auto-transition arriving before the
            // coroutine runs cannot send a second LOOP. A failed send also leaves it set, so it is
            // never retried.
            loopEventSent.value = true
            scope.launch {
                try {
                    // Elapsed milliseconds become fractional seconds. For example, 4500 ms since
                    // viewStartMs gives 4.5.
                    val watchTime = ((System.currentTimeMillis() - viewStartMs.longValue) / 1000f).toFloat()
                    viewModel.trackSparkInteraction(spark.id, "LOOP", watchTime)
                } catch (_: Exception) {}
            }
        }
    }
}
