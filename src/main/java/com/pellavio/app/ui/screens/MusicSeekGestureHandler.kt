/*
 * Turns taps and drags on the seek bar into seeks: the cast device is told directly while casting,
 * otherwise local playback seeks from a view-model coroutine.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.seekMusicTo
import kotlinx.coroutines.launch

/**
 * Behandelt Touch-Events für den Seek-Balken: Klick & Drag navigieren lokal oder im Cast-Zielgerät.
 */
internal fun musicSeekGestureHandler(
    isPrepared: Boolean,
    isActivelyCasting: Boolean,
    effectiveTotalMs: Long,
    viewModel: MainViewModel
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Nothing seeks unless local playback is prepared or casting is active.
        if (!isPrepared && !isActivelyCasting) return@awaitEachGesture
        fun seekTo(x: Float) {
            // Clampen um 0%-100%, in ms umrechnen und entweder lokal oder im Cast-Zielgerät navigieren
            val fraction = (x / size.width).coerceIn(0f, 1f)
            // Example: x=150 on a 300-pixel-wide bar with 200000 ms total gives 0.5, so 100000 ms.
            val newMs = (fraction * effectiveTotalMs).toLong()
            if (isActivelyCasting) viewModel.castDiscoveryManager.castSeekTo(newMs)
            else viewModel.viewModelScope.launch { viewModel.seekMusicTo(newMs) }
        }
        seekTo(down.position.x)
        // Consuming each drag change keeps other handlers from acting on it; every move seeks
        // again.
        drag(down.id) { ch -> ch.consume(); seekTo(ch.position.x) }
    }
}
