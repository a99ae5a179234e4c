/*
 * Turns each pointer gesture on the bar into a seek of the player and an update of the shared
 * progress.
 */
package com.pellavio.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.seekGestures(
    isPrepared: MutableState<Boolean>,
    mediaPlayer: MediaPlayer,
    progress: MutableState<Float>,
) {
    awaitEachGesture { seekOnPress(isPrepared, mediaPlayer, progress) }
}
