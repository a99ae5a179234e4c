/*
 * Handles taps on the active call screen. A tap while the controls are hidden only reveals them. A
 * tap while they are shown, outside the pill and with no additional participants, toggles the main
 * participant. Every tap bumps the shared interaction counter.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import com.pellavio.app.ui.CallParticipant

internal class ActiveVideoCallTapHandler(
    private val additionalParticipants: Map<String, CallParticipant>,
    private val controlsVisible: MutableState<Boolean>,
    private val pillBounds: MutableState<Rect?>,
    private val mainParticipantId: MutableState<String?>,
    private val interactionTick: MutableState<Int>
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = { offset ->
                if (controlsVisible.value) {
                    // A null pill rectangle counts as a tap outside the pill.
                    val isPillTap = pillBounds.value?.contains(offset) == true
                    if (!isPillTap && additionalParticipants.isEmpty()) {
                        // Any value other than "local", null included, becomes "local", and
                        // "local" becomes null.
                        mainParticipantId.value = if (mainParticipantId.value == "local") null else "local"
                    }
                } else {
                    controlsVisible.value = true
                }
                interactionTick.value++
            }
        )
    }
}
