/*
 * Ends upload processing: success calls the dismiss callback, and failure shows an error and
 * returns to source selection.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

private fun onUploadFinished(
    uploadSuccess: Boolean,
    onDismiss: () -> Unit,
    isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    phase: MutableState<CreatorPhase>,
) {
    // This is cleared before branching, so both outcomes stop processing.
    isProcessing.value = false
    if (uploadSuccess) {
        onDismiss()
    } else {
        errorMsg.value = "Upload fehlgeschlagen."
        phase.value = CreatorPhase.SOURCE_PICK
    }
}
