/*
 * Writes a finished crop back into the shared image selection and ends the busy state. When the
 * new URI is non-null, execute replaces the image at the current index and clears the crop flags
 * and aspect ratio; a null URI leaves everything except the applying flag untouched.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class ApplyCropTask(
    private val newUri: Uri?,
    private val selectedImages: SnapshotStateList<Uri>,
    private val currentImageIndexState: MutableIntState,
    private val cropInitializedState: MutableState<Boolean>,
    private val imageAspectRatioState: MutableState<Float?>,
    private val cropModeEnabledState: MutableState<Boolean>,
    private val isApplyingCropState: MutableState<Boolean>,
) {
    suspend fun execute(scope: CoroutineScope) = with(scope) {
        if (newUri != null) {
            // The current index must be within the list bounds, or this assignment throws.
            selectedImages[currentImageIndexState.intValue] = newUri
            // Reset crop state so it is initialized again for the new image
            cropInitializedState.value = false
            imageAspectRatioState.value = null
            cropModeEnabledState.value = false
        }

        isApplyingCropState.value = false
    }
}
