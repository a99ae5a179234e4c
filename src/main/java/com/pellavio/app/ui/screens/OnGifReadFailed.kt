/*
 * Handles a failed GIF read by clearing processing, showing an error and returning to source
 * selection.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

private fun onGifReadFailed(
    isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    phase: MutableState<CreatorPhase>,
) {
    isProcessing.value = false
    errorMsg.value = "GIF konnte nicht gelesen werden."
    phase.value = CreatorPhase.SOURCE_PICK
}
