/*
 * Handles a tap on one picture-in-picture entry by making it the main participant and showing the
 * call controls.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PipEntryTapHandler(
    private val entry: PipEntry,
    private val mainParticipantId: MutableState<String?>,
    private val controlsVisible: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // The id "remote" is stored as null rather than as itself; any other id is stored
        // unchanged.
        scope.detectTapGestures(
            onTap = {
                mainParticipantId.value = if (entry.id == "remote") null else entry.id
                controlsVisible.value = true
            }
        )
    }
}
