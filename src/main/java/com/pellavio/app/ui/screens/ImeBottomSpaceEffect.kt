package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Gibt die gehaltene Tastatur-Leerstelle frei, sobald die IME einen echten Paddingwert meldet.
 */
private class ImeBottomSpaceEffect(
    private val imeBottomPx: Int,
    private val keepBottomSpaceForTransition: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A zero inset leaves the space held; only a positive keyboard height releases it.
        if (imeBottomPx > 0) {
            keepBottomSpaceForTransition.value = false
        }
    }
}
