/*
 * Handles an upload outcome: it always clears the processing flag, then dismisses on success or,
 * on failure, stores the message and returns to the editor phase.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

internal class UploadResultHandler(
    private val onDismiss: () -> Unit,
    private val isProcessing: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val phase: MutableState<CreatorPhase>,
) {
    operator fun invoke(success: Boolean, message: String?) {
        isProcessing.value = false
        if (success) { onDismiss() } else { errorMsg.value = message; phase.value = CreatorPhase.EDITOR }
    }
}
