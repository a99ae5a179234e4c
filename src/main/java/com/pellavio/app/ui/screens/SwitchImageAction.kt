/*
 * Captures one image index together with the caller's image list, saved per-image state and editor
 * state holders. When invoked, it forwards them all to switchToImage with the index last, so a
 * callback that takes no arguments can start the switch.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

/**
 * As a () -> Unit, an instance can go wherever a plain lambda is expected, and it keeps no state
 * beyond these references.
 */
internal class SwitchImageAction(
    private val index: Int,
    private val selectedImages: SnapshotStateList<Uri>,
    private val savedPerState: MutableMap<Int, PerImageStatusState>,
    private val completedDrawPaths: MutableState<List<DrawingPathData>>,
    private val currentImageIndex: MutableIntState,
    private val textOverlays: MutableState<List<StickerTextOverlay>>,
    private val emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val stickerOverlays: MutableState<List<StickerImageOverlay>>,
    private val selectedBackgroundColor: MutableState<Color?>,
    private val drawingModeEnabled: MutableState<Boolean>,
    private val selectedOverlayId: MutableState<String?>,
    private val cropModeEnabled: MutableState<Boolean>,
    private val cropInitialized: MutableState<Boolean>,
    private val imageScale: MutableFloatState,
    private val imageOffsetX: MutableFloatState,
    private val imageOffsetY: MutableFloatState
) : () -> Unit {
    /**
     * The argument order must match switchToImage's parameters; index goes last even though the
     * constructor takes it first.
     */
    override fun invoke() {
        switchToImage(
            selectedImages, savedPerState, completedDrawPaths,
            currentImageIndex, textOverlays, emojiOverlays, stickerOverlays,
            selectedBackgroundColor, drawingModeEnabled, selectedOverlayId,
            cropModeEnabled, cropInitialized, imageScale, imageOffsetX, imageOffsetY,
            index
        )
    }
}
