/*
 * Renders one row of a lazy list of music tracks, chosen by index from the list given at
 * construction, and reports a choice through onSelect. The composable works out a track length and
 * a clip length in milliseconds. It then remembers a TrackSelectAction built from those lengths,
 * the track and the callback, and uses it as the row's click handler. The title, an optional
 * artist and the formatted duration are laid out across the row.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavio.app.data.network.LetheMusicTrack
import com.pellavio.app.data.network.LetheMusicTrackUiState

/**
 * Each music track row in the picker bottom sheet.
 *
 * The track length falls back to the video length, then to one minute,
 * when it is unknown. The clip length is capped at the video length
 * whenever the video length is known.
 */
internal class MusicPickerItemContent(
    private val items: List<LetheMusicTrackUiState>,
    private val videoDurationMs: Long,
    private val onSelect: (VideoAudioClip) -> Unit,
) {
    @Composable
    operator fun invoke(row: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        val track = item.track
        // For example, durationSeconds 200 gives 200_000, while durationSeconds 0 with a 45_000
        // video gives 45_000.
        val trackDurationMs = (track.durationSeconds * 1000L).takeIf { it > 0L }
            ?: videoDurationMs.takeIf { it > 0L }
            ?: 60_000L
        // With a 200_000 track and a 45_000 video, the clip is 45_000; when the video length is 0,
        // the clip is the full track length.
        val clipDurationMs = if (videoDurationMs > 0L) {
            minOf(trackDurationMs, videoDurationMs)
        } else {
            trackDurationMs
        }

        // Remember the click handler, keyed on everything it closes over.
        val onTrackClick = remember(onSelect, track, trackDurationMs, clipDurationMs) {
            TrackSelectAction(onSelect, track, trackDurationMs, clipDurationMs)
        }

        // clickable comes before padding, so the padded margin also responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onTrackClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the width left after the duration, so long titles
            // get an ellipsis instead of pushing the duration out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = track.title,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank artist is skipped, leaving the title on its own.
                if (track.artist.isNotBlank()) {
                    Text(
                        text = track.artist,
                        color = Color.White.copy(alpha = 0.55f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Text(
                text = track.durationFormatted,
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 11.sp,
            )
        }
    }
}
