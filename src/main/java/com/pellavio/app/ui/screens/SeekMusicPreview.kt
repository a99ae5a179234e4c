/*
 * The clip start is a fraction of the track length, taken from the Audius track first and
 * otherwise from the Lethe track.
 */
package com.pellavio.app.ui.screens

import androidx.media3.exoplayer.ExoPlayer
import com.pellavio.app.data.network.AudiusTrack
import com.pellavio.app.data.network.LetheMusicTrack

/** Seeks the embedded preview to the start of the selected clip and plays. */
internal suspend fun seekMusicPreview(
    sparkMusicPreviewPlayerRef: androidx.compose.runtime.MutableState<ExoPlayer?>,
    selectedTrack: androidx.compose.runtime.State<AudiusTrack?>,
    selectedLetheTrack: androidx.compose.runtime.State<LetheMusicTrack?>,
    musicOffsetFrac: androidx.compose.runtime.MutableFloatState,
) {
    val player = sparkMusicPreviewPlayerRef.value ?: return
    val totalSec = selectedTrack.value?.duration
        ?: selectedLetheTrack.value?.durationSeconds
        ?: 0
    // Returns without playing when neither track is selected or the length is not positive.
    if (totalSec <= 0) return
    // For example, 0.25 of a 200-second track seeks to 50000 ms.
    val seekMs = (musicOffsetFrac.floatValue * totalSec * 1000L).toLong()
    player.seekTo(seekMs)
    player.play()
}
