/*
 * Turns a tap's horizontal position into a playback position. It sends the seek to the cast device
 * while casting and to local playback otherwise.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.seekMusicTo
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

// Seeks to the tapped horizontal position, either on the cast device or locally.
suspend fun PointerInputScope.detachedSeekHandler(
    effectiveTotalMs: Long,
    isActivelyCasting: Boolean,
    viewModel: MainViewModel
) {
    detectTapGestures { offset ->
        if (effectiveTotalMs <= 0L) return@detectTapGestures
        // The tap's fraction of the width is clamped to 0..1. For example, a tap at x=150 on a 600
        // px bar with a total of 240000 ms gives 0.25 and a target of 60000 ms.
        val fraction = (offset.x / size.width).coerceIn(0f, 1f)
        val target = (fraction * effectiveTotalMs).toLong()
        if (isActivelyCasting) {
            viewModel.castDiscoveryManager.castSeekTo(target)
        } else {
            // The local seek is a suspend call, so it runs in the view model's scope rather than
            // inside the tap callback.
            viewModel.viewModelScope.launch { viewModel.seekMusicTo(target) }
        }
    }
}
