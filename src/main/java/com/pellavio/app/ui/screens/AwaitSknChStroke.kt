/*
 * Tracks one drawing gesture: reports the first press, then every pressed pointer position in each
 * event, and signals the end once no pointer remains pressed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitSknChStroke(
    onStart: (Offset) -> Unit,
    onMove: (Offset) -> Unit,
    onEnd: () -> Unit,
) {
    // Passing requireUnconsumed as false lets a stroke start even when another handler already
    // consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onStart(down.position)

    while (true) {
        val event = awaitPointerEvent()
        var anyActive = false
        event.changes.forEach { change ->
            if (change.pressed) {
                anyActive = true
                onMove(change.position)
                change.consume()
            }
        }
        if (!anyActive) {
            onEnd()
            return
        }
    }
}
