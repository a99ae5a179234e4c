/*
 * Turns a thumbnail click in the image status editor into a plain function object. The constructor
 * passes the fixed index and every shared state holder of the editor, in the same order, to
 * SwitchImageAction. Calling the object runs that action. The holders are passed as references, so
 * the action works on the editor's live state rather than on a snapshot of it.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

/** Click of a thumbnail in the image status editor: switches to the picture at [index] (see [SwitchImageAction]). */
internal class ImageStatusTabClick(
    index: Int,
    selectedImages: SnapshotStateList<Uri>,
    savedPerState: MutableMap<Int, PerImageStatusState>,
    completedDrawPaths: MutableState<List<DrawingPathData>>,
    currentImageIndexDelegate: MutableIntState,
    textOverlaysDelegate: MutableState<List<StickerTextOverlay>>,
    emojiOverlaysDelegate: MutableState<List<StickerEmojiOverlay>>,
    stickerOverlaysDelegate: MutableState<List<StickerImageOverlay>>,
    selectedBackgroundColorDelegate: MutableState<Color?>,
    drawingModeEnabledDelegate: MutableState<Boolean>,
    selectedOverlayIdDelegate: MutableState<String?>,
    cropModeEnabledDelegate: MutableState<Boolean>,
    cropInitializedDelegate: MutableState<Boolean>,
    imageScaleDelegate: MutableFloatState,
    imageOffsetXDelegate: MutableFloatState,
    imageOffsetYDelegate: MutableFloatState,
) : () -> Unit {
    /**
     * Built once per click object, with the index and the state holders bound here; each thumbnail
     * therefore needs its own instance with its own index.
     */
    private val switch = SwitchImageAction(
        index, selectedImages, savedPerState, completedDrawPaths, currentImageIndexDelegate,
        textOverlaysDelegate, emojiOverlaysDelegate, stickerOverlaysDelegate, selectedBackgroundColorDelegate,
        drawingModeEnabledDelegate, selectedOverlayIdDelegate, cropModeEnabledDelegate, cropInitializedDelegate,
        imageScaleDelegate, imageOffsetXDelegate, imageOffsetYDelegate
    )

    /**
     * Every click reruns the same bound action, and this class keeps nothing between clicks.
     */
    override fun invoke() = switch()
}
