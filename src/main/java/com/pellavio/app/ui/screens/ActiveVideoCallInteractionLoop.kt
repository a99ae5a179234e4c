/*
 * Bumps a shared counter each time a pointer goes down or up, as a signal of user activity; the
 * loop runs until its pointer input coroutine is cancelled.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

internal class ActiveVideoCallInteractionLoop(
    private val interactionTick: MutableState<Int>
) {
    // Runs with the pointer scope as receiver, since its suspend calls are restricted to it.
    suspend operator fun AwaitPointerEventScope.invoke() {
        while (true) {
            // The Initial pass sees events before child handlers do, and nothing here consumes
            // them, so touches on nested controls also count.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val pointerUp = event.changes.any { it.changedToDownIgnoreConsumed() || it.changedToUpIgnoreConsumed() }
            if (pointerUp) interactionTick.value++
        }
    }
}
