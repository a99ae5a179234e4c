package com.pellavio.app.ui.screens

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler that consumes every event in the initial pass.
 */
internal object PointerConsumer : PointerInputEventHandler {
    /**
     * Blocks every descendant gesture, because all changes are consumed on the Initial pass.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { consumeAllPointerEvents() }
    }
}
