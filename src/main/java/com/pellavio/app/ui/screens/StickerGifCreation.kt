/*
 * Builds a GIF from the picked image URIs and the frame delay held in Compose state, then updates
 * the screen state from the result.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pellavio.app.ui.MainViewModel

internal suspend fun createStickerGif(
    context: Context,
    viewModel: MainViewModel,
    multiImageUris: MutableState<List<Uri>>,
    gifFrameDelayMs: MutableIntState,
    onDismiss: () -> Unit,
    isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    phase: MutableState<CreatorPhase>
) {
    createGifFromImages(context, viewModel, multiImageUris.value, gifFrameDelayMs.intValue) { success, error ->
        isProcessing.value = false
        if (success) {
            onDismiss()
        } else {
            // On failure, this shows the reported error, or a fixed fallback text when none is
            // given, and returns the creator to the multi-image GIF phase. The processing flag is
            // cleared before branching, on both outcomes.
            errorMsg.value = error ?: "Fehler beim GIF-Erstellen."
            phase.value = CreatorPhase.MULTI_IMAGE_GIF
        }
    }
}
