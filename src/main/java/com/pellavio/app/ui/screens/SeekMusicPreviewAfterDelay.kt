/*
 * Works like the immediate seek, but waits 400 ms first and reads the player and tracks only after
 * the wait, so values set meanwhile are used.
 */
package com.pellavio.app.ui.screens

import androidx.media3.exoplayer.ExoPlayer
import com.pellavio.app.data.network.AudiusTrack
import com.pellavio.app.data.network.LetheMusicTrack
import kotlinx.coroutines.delay

/** Waits briefly, then seeks the embedded preview to the selected clip offset and plays. */
internal suspend fun seekMusicPreviewAfterDelay(
    sparkMusicPreviewPlayerRef: androidx.compose.runtime.MutableState<ExoPlayer?>,
    selectedTrack: androidx.compose.runtime.State<AudiusTrack?>,
    selectedLetheTrack: androidx.compose.runtime.State<LetheMusicTrack?>,
    musicOffsetFrac: androidx.compose.runtime.MutableFloatState,
) {
    // Skips the wait entirely when no track is selected.
    if (selectedTrack.value == null && selectedLetheTrack.value == null) return
    delay(400)
    val player = sparkMusicPreviewPlayerRef.value ?: return
    val totalSec = selectedTrack.value?.duration
        ?: selectedLetheTrack.value?.durationSeconds
        ?: 0
    // Unlike the immediate seek, a missing or zero length still plays, starting from 0 ms.
    val seekMs = if (totalSec > 0) (musicOffsetFrac.floatValue * totalSec * 1000L).toLong() else 0L
    player.seekTo(seekMs)
    player.play()
}
