/*
 * Hands the game canvas's pointer input to a GameCanvasGestureHandler: Compose calls invoke inside
 * a pointer-input scope, and awaitEachGesture runs the handler again for every gesture, passing it
 * the layout sizes and shared MutableState flags unchanged.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GameCanvasPointerHandler(
    private val controlTop: Float,
    private val screenH: Float,
    private val screenW: Float,
    private val leftDragStart: MutableState<Offset>,
    private val leftDragCurrent: MutableState<Offset>,
    private val jumpPressed: MutableState<Boolean>,
    private val jumpConsumed: MutableState<Boolean>,
    private val enterPipePressed: MutableState<Boolean>,
    private val enterPipeConsumed: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
    // The gesture handler is built once per invoke, and that one instance is run for each new
    // gesture.
    awaitEachGesture(GameCanvasGestureHandler(controlTop, screenH, screenW, leftDragStart, leftDragCurrent, jumpPressed, jumpConsumed, enterPipePressed, enterPipeConsumed))
}

}
