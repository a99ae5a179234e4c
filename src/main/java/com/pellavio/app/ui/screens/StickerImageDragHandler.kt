/*
 * Moves one image sticker by the raw drag delta, replacing the shared overlay list with a copy in
 * which only entries whose id matches the given sticker are shifted.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StickerImageDragHandler(
    private val stickerOverlays: MutableState<List<StickerImageOverlay>>,
    private val sticker: StickerImageOverlay
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { _, drag ->
            stickerOverlays.value =
                stickerOverlays.value.map {
                    // Matching goes by id rather than the captured sticker object, so the latest
                    // offset in the list is what gets shifted on each event.
                    if (it.id == sticker.id) it.copy(
                        offset = Offset(
                            it.offset.x + drag.x,
                            it.offset.y + drag.y
                        )
                    ) else it
                }
        }
    }
}
