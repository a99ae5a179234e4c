/*
 * Draws a bottom seek bar row with the elapsed time, a slider and the total duration, all read
 * from MutableState objects the caller owns. Dragging the slider sets the caller's seeking flag
 * and writes the dragged position back into the shared position state. Releasing it seeks the
 * local player and, when sparksPageCastSync returns a cast object, that object too. The seeking
 * flag is then cleared, so it stays true for exactly the span of one drag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

import com.pellavio.app.ui.MainViewModel

// Seek bar at bottom of video (local + cast)
@Composable
internal fun AnimatedVisibilityScope.SparksPageSeekBar(
    videoDurationMsState: MutableState<Long>,
    videoPositionMsState: MutableState<Long>,
    player: ExoPlayer,
    castConnected: Boolean,
    viewModel: MainViewModel?,
    isSeekingVideoState: MutableState<Boolean>,
) {
    // Delegating to the passed MutableState objects means every assignment below updates the
    // caller's state, not a local copy.
    val videoDurationMs by videoDurationMsState
    var videoPositionMs by videoPositionMsState
    var isSeekingVideo by isSeekingVideoState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 0.dp),
    ) {
        // Formats milliseconds as m:ss
        fun formatMs(ms: Long): String {
            // Integer division drops leftover milliseconds, and minutes are never split into
            // hours, so 125_400 gives "2:05" and 3_725_000 gives "62:05".
            val totalSec = ms / 1000
            return String.format("%d:%02d", totalSec / 60, totalSec % 60)
        }

        val sliderActiveColor = Color(0xFFA8A800)
        val sliderTrackColor = Color.White
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                formatMs(videoPositionMs),
                color = Color.White,
                fontSize = 10.sp,
                modifier = Modifier.width(30.dp),
            )
            // The slider works in the 0..1 range: a position of 30_000 in a duration of 120_000
            // shows 0.25, and dragging to 0.5 stores 60_000. A zero duration yields 0 to avoid
            // dividing by zero, and coerceIn keeps a position past the end at 1. Seeking happens
            // only on release, using whatever position the last drag step stored.
            Slider(
                value = if (videoDurationMs > 0) (videoPositionMs.toFloat() / videoDurationMs.toFloat()).coerceIn(0f, 1f) else 0f,
                onValueChange = { seekFraction ->
                    isSeekingVideo = true
                    videoPositionMs = (seekFraction * videoDurationMs).toLong()
                },
                onValueChangeFinished = {
                    player.seekTo(videoPositionMs)
                    // Seek cast player too if connected
                    val p1 = sparksPageCastSync(castConnected, viewModel)
                    if (p1 != null) {
                        // The cast seek uses the same millisecond position as the local seek and
                        // is skipped when sparksPageCastSync returns null.
                        p1.castSeekTo(videoPositionMs)
                    }
                    isSeekingVideo = false
                },
                modifier = Modifier.weight(1f).height(24.dp),
                colors = SliderDefaults.colors(
                    thumbColor = sliderTrackColor,
                    activeTrackColor = sliderActiveColor,
                    inactiveTrackColor = sliderTrackColor.copy(alpha = 0.35f),
                ),
            )
            // Both time labels take a fixed 30.dp, so the slider's weight(1f) gets all the
            // remaining width.
            Text(
                formatMs(videoDurationMs),
                color = Color.White,
                fontSize = 10.sp,
                modifier = Modifier.width(30.dp),
                textAlign = TextAlign.End,
            )
        }
    }
}
