/*
 * Swallows all pointer input in the Initial pass, so child handlers receive it already consumed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    // Never returns and ends only when the enclosing coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { change ->
            change.consume()
        }
    }
}
