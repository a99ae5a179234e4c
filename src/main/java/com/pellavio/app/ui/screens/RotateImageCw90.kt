/*
 * Applies a rotated image to the editor state: the new Uri becomes current, strokes and text
 * overlays are cleared, the crop is marked uninitialized, and the stored aspect ratio is inverted.
 */
package com.pellavio.app.ui.screens

import android.net.Uri

internal fun rotateImageCw90(
    newUri                : Uri,
    strokes               : androidx.compose.runtime.snapshots.SnapshotStateList<DrawingStroke>,
    textOverlays          : androidx.compose.runtime.snapshots.SnapshotStateList<TextOverlay>,
    currentImageUri       : androidx.compose.runtime.MutableState<Uri>,
    cropInitialized       : androidx.compose.runtime.MutableState<Boolean>,
    imageAspectRatio      : androidx.compose.runtime.MutableState<Float?>
) {
    currentImageUri.value = newUri
    strokes.clear()
    textOverlays.clear()
    cropInitialized.value = false
    // A null ratio stays null, and a ratio of 1.5 becomes about 0.667.
    val oldRatio = imageAspectRatio.value
    // After 90° rotation, width↔height swap, so new aspect = 1 / old aspect
    imageAspectRatio.value = oldRatio?.let { 1f / it }
}
