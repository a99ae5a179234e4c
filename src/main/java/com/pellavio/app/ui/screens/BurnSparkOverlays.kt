/*
 * Burns the current text and emoji sticker overlays into each image in the ordered list, then
 * stores the results and resets the overlay editing state. It is a suspend function, so callers
 * run it from a coroutine. Images are handled one after another inside the map, and no state is
 * written until all of them are done.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/** Burns all overlays into images and clears overlay state. */
internal suspend fun burnSparkOverlays(
    containerWidth: MutableIntState,
    containerHeight: MutableIntState,
    imageOrder: MutableState<List<Uri>>,
    context: Context,
    sparkDensity: Float,
    spTextOverlays: MutableState<List<StickerTextOverlay>>,
    spEmojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    spSelectedId: MutableState<String?>,
    currentPage: MutableIntState,
) {
    // Captured once before the loop, so every image is burned against the same container size even
    // if the state changes during the suspending calls.
    val containerSize = IntSize(containerWidth.intValue, containerHeight.intValue)
    // A null result keeps that image's original Uri, so the list keeps its length and order; for
    // example, with three images where the second fails, the result is [burned1, uri2, burned3].
    val burned = imageOrder.value.map { uri ->
        burnOverlaysIntoImage(
            context = context,
            imageUri = uri,
            previewBoxSize = containerSize,
            density = sparkDensity,
            textOverlays = spTextOverlays.value,
            emojiOverlays = spEmojiOverlays.value,
        ) ?: uri
    }
    // Overlays are cleared only after the burned list is stored, so every burn above reads the
    // same overlay lists.
    imageOrder.value = burned
    spTextOverlays.value = emptyList()
    spEmojiOverlays.value = emptyList()
    spSelectedId.value = null
    currentPage.intValue = 1
}
