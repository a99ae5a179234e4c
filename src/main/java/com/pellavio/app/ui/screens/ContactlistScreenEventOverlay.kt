package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.airbnb.lottie.compose.LottieAnimationState
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Waits for a one-shot Easter-egg Lottie overlay to play through and then
 * clears [activeEventOverlay] to null.
 */
internal suspend fun awaitEventAndClearOverlay(
    eventProgress: LottieAnimationState,
    activeEventOverlay: MutableState<String?>,
) {
    // Wait for the Lottie to finish one play-through.
    snapshotFlow { eventProgress.progress }
        .filter { it >= 1f }
        .first()
    // Reached only once progress hits 1f; if the coroutine is cancelled before that, the overlay
    // stays set.
    activeEventOverlay.value = null
}
