/*
 * Reads one press in a pointer-input scope, and its position picks going back, going forward, or
 * pausing while held.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Left 30% of the width goes back, right 30% goes forward, the middle pauses while held.
internal suspend fun AwaitPointerEventScope.handleStatusTap(
    goPrev: () -> Unit,
    goNext: () -> Unit,
    isPaused: MutableState<Boolean>
) {
    val down = awaitFirstDown(requireUnconsumed = true)
    // Consuming the down keeps other pointer handlers from reacting to the same press.
    down.consume()
    val width = size.width.toFloat()
    val x = down.position.x

    when {
        // For width 1000, x below 300 goes back, x above 700 goes forward, and 300 to 700 pauses.
        x < width * 0.3f -> {
            waitForUpOrCancellation()
            goPrev()
        }
        x > width * 0.7f -> {
            waitForUpOrCancellation()
            goNext()
        }
        else -> {
            isPaused.value = true
            try {
                waitForUpOrCancellation()
            } finally {
                isPaused.value = false
            }
        }
    }
}
