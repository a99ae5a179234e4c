package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

/**
 * Switches the image status editor to the picture at [index]. The live edits of the picture
 * shown (texts, emojis, stickers, strokes, background, zoom) are kept in [savedPerState] under its
 * index, and the target's saved edits are loaded; a picture without an entry starts empty and
 * unzoomed. Drawing and crop mode end and no overlay stays selected, so the crop frame is set up
 * again for the target. Tapping the picture shown, or an index outside the list, does nothing.
 */
internal fun switchToImage(
    selectedImages: SnapshotStateList<Uri>,
    savedPerState: MutableMap<Int, PerImageStatusState>,
    completedDrawPaths: MutableState<List<DrawingPathData>>,
    currentImageIndex: MutableIntState,
    textOverlays: MutableState<List<StickerTextOverlay>>,
    emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    stickerOverlays: MutableState<List<StickerImageOverlay>>,
    selectedBackgroundColor: MutableState<Color?>,
    drawingModeEnabled: MutableState<Boolean>,
    selectedOverlayId: MutableState<String?>,
    cropModeEnabled: MutableState<Boolean>,
    cropInitialized: MutableState<Boolean>,
    imageScale: MutableFloatState,
    imageOffsetX: MutableFloatState,
    imageOffsetY: MutableFloatState,
    index: Int
) {
    val current = currentImageIndex.intValue
    if (index == current || index !in selectedImages.indices) return
    savedPerState[current] = PerImageStatusState(
        textOverlays.value, emojiOverlays.value, completedDrawPaths.value, selectedBackgroundColor.value, stickerOverlays.value,
        imageScale.floatValue, imageOffsetX.floatValue, imageOffsetY.floatValue
    )
    val target = savedPerState[index] ?: PerImageStatusState()
    currentImageIndex.intValue = index
    textOverlays.value = target.textOverlays
    emojiOverlays.value = target.emojiOverlays
    stickerOverlays.value = target.stickerOverlays
    completedDrawPaths.value = target.drawingPaths
    selectedBackgroundColor.value = target.backgroundColor
    imageScale.floatValue = target.imageScale
    imageOffsetX.floatValue = target.imageOffsetX
    imageOffsetY.floatValue = target.imageOffsetY
    drawingModeEnabled.value = false
    selectedOverlayId.value = null
    cropModeEnabled.value = false
    cropInitialized.value = false
}
