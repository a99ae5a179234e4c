/*
 * Moves one image sticker while it is dragged: each drag step replaces the shared overlay list,
 * swapping in a copy of the sticker whose offset has grown by that step's delta.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// ── Handler de arrastre de sticker ───────────────────────────────────────────
private class StickerImageDragHandler2(
    private val stickerOverlays: MutableState<List<StickerImageOverlay>>,
    private val sticker:         StickerImageOverlay,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { _, offset ->
            stickerOverlays.value = stickerOverlays.value.map {
                // Matched by id, since every step stores a new copy and the captured sticker keeps
                // its first offset.
                if (it.id == sticker.id) it.copy(offset = it.offset + offset) else it
            }
        }
    }
}
