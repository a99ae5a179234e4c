package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handler for tap gestures on the flashlight button.
 */
class FlashlightTapHandler(
    private val onToggleFlashlight: () -> Unit,
    private val onTurnOffFlashlight: () -> Unit
) : PointerInputEventHandler {
    
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed = false, a press already consumed by another handler still
            // starts this gesture.
            awaitFirstDown(requireUnconsumed = false)
            
            // Wait for either a tap or hold
            val up = withTimeoutOrNull(2000) {
                waitForUpOrCancellation()
            }
            
            // Up is null when the press is held past 2000 ms, and also when it is cancelled
            // sooner. Either case takes the turn-off branch.
            if (up != null) {
                // It was a quick tap
                onToggleFlashlight()
            } else {
                // It was a hold, so turn off flashlight
                onTurnOffFlashlight()
                // Wait until the hold is complete
                waitForUpOrCancellation()
            }
        }
    }
}
