/*
 * Deletes a placed sticker on a single tap, removing every list entry with its id and dropping its
 * stored offset.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StickerTapHandler(
    private val placedStickers: androidx.compose.runtime.snapshots.SnapshotStateList<PlacedSticker>,
    private val stickerOffsets: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Offset>,
    private val sticker: PlacedSticker,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Both state collections are changed together so no offset stays behind for an id that has
        // no sticker; tapping an id that is already gone changes nothing.
        detectTapGestures(onTap = { _ ->
            placedStickers.removeIf { placed -> placed.id == sticker.id }
            stickerOffsets.remove(sticker.id)
        })
    }
}
