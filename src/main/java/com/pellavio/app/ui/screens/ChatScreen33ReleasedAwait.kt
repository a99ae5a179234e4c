/*
 * Suspends a pointer-input gesture until the pointer lifts, returning that up change, or null when
 * the gesture is cancelled.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

class ChatScreen33ReleasedAwait {
    suspend operator fun AwaitPointerEventScope.invoke(): PointerInputChange? =
                                    waitForUpOrCancellation()
}
