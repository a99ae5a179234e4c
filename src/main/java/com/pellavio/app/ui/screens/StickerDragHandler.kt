/*
 * Moves a placed sticker by each drag delta and stores its position in stickerOffsets under the
 * sticker id.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StickerDragHandler(
    private val stickerOffsets: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Offset>,
    private val sticker: PlacedSticker,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A sticker with no stored offset starts from (300, 500), so its first drag is added to
        // that default.
        detectDragGestures { _, dragAmount ->
            stickerOffsets[sticker.id] = (stickerOffsets[sticker.id]
                ?: Offset(300f, 500f)) + dragAmount
        }
    }
}
