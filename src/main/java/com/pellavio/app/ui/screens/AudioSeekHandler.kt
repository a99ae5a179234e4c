/*
 * Pointer-input handler that runs handleSeekGesture for every gesture, handing over the player and
 * the three state holders it was built with.
 */
package com.pellavio.app.ui.screens

import androidx.annotation.OptIn
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

@OptIn(UnstableApi::class)
internal class AudioSeekHandler(
    private val exoPlayer: ExoPlayer,
    private val isPrepared: MutableState<Boolean>,
    private val progress: MutableState<Float>,
    private val currentSec: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture starts the block again after each gesture ends, including the early
        // returns when the player is not ready, so every new touch can seek.
        awaitEachGesture {
            handleSeekGesture(exoPlayer, isPrepared, progress, currentSec)
        }
    }
}
