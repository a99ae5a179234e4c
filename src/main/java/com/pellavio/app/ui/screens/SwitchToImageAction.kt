/*
 * Packages a switch to one image as a plain no-argument function value. It captures the target
 * index and every state holder that switchToImage needs, so it can be passed wherever a () -> Unit
 * callback is expected.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.IntSize

/**
 * Action that switches the editor context to the image at index [idx].
 */
internal class SwitchToImageAction(
    private val idx: Int,
    private val imageUris: List<Uri>,
    private val savedStates: MutableMap<Int, EditorSavedState>,
    private val strokes: SnapshotStateList<DrawingStroke>,
    private val textOverlays: SnapshotStateList<TextOverlay>,
    private val currentIndex: MutableIntState,
    private val currentImageUri: MutableState<Uri>,
    private val cropInitialized: MutableState<Boolean>,
    private val cropLeft: MutableState<Float>,
    private val cropTop: MutableState<Float>,
    private val cropRight: MutableState<Float>,
    private val cropBottom: MutableState<Float>,
    private val canvasSize: MutableState<IntSize>,
    private val activeTool: MutableState<EditorTool>,
    private val showBrushSlider: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call reruns switchToImage with the same captured idx and holders. The action keeps no
     * state of its own, so calling it twice repeats the switch.
     */
    override fun invoke() =
        switchToImage(imageUris, savedStates, strokes, textOverlays, currentIndex, currentImageUri, cropInitialized, cropLeft, cropTop, cropRight, cropBottom, canvasSize, activeTool, showBrushSlider, idx)
}
