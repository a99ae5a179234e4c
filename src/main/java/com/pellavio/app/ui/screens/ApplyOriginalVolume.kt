/*
 * Pushes the original-audio mute flag and level onto the video player.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun applyOriginalVolume(
    videoPlayer: ExoPlayer?,
    isOriginalMuted: MutableState<Boolean>,
    originalVolume: MutableFloatState,
) {
    // Muting yields 0f but leaves the stored level untouched for unmuting; a null player is
    // skipped.
    videoPlayer?.volume = if (isOriginalMuted.value) 0f else originalVolume.floatValue
}
