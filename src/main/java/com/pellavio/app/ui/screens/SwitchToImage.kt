package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.IntSize

/**
 * Switches the editor to the image at [idx]. The current image's edits are stored under its
 * index first; the chosen image then gets its saved edits back (with its cropped picture, if it
 * was cropped) or, never visited before, its original picture with none.
 */
internal fun switchToImage(
    imageUris: List<Uri>,
    savedStates: MutableMap<Int, EditorSavedState>,
    strokes: SnapshotStateList<DrawingStroke>,
    textOverlays: SnapshotStateList<TextOverlay>,
    currentIndex: MutableIntState,
    currentImageUri: MutableState<Uri>,
    cropInitialized: MutableState<Boolean>,
    cropLeft: MutableState<Float>,
    cropTop: MutableState<Float>,
    cropRight: MutableState<Float>,
    cropBottom: MutableState<Float>,
    canvasSize: MutableState<IntSize>,
    activeTool: MutableState<EditorTool>,
    showBrushSlider: MutableState<Boolean>,
    idx: Int,
) {
    // With no image at idx, nothing changes.
    val original = imageUris.getOrNull(idx) ?: return
    // Stored under the old index before the index changes.
    savedStates[currentIndex.intValue] = EditorSavedState(currentImageUri.value, strokes.toList(), textOverlays.toList(), canvasSize.value)
    currentIndex.intValue = idx
    val saved = savedStates[idx]
    currentImageUri.value = saved?.uri ?: original
    strokes.clear()
    textOverlays.clear()
    if (saved != null) {
        strokes.addAll(saved.strokes)
        textOverlays.addAll(saved.texts)
    }
    // The crop rectangle belongs to the previous picture's canvas; the crop overlay builds a new
    // one once the new picture's canvas is measured (canvasSize is set again then).
    cropInitialized.value = false
    cropLeft.value = 0f
    cropTop.value = 0f
    cropRight.value = 0f
    cropBottom.value = 0f
    activeTool.value = EditorTool.NONE
    showBrushSlider.value = false
}
