/*
 * Handles drag gestures on a music trim bar, where the start and end handles are second values
 * mapped linearly onto the bar's pixel width. Every gesture reads the duration, the bounds and the
 * width through State objects, so it uses values updated after the handler was built. The active
 * handle is published through a shared MutableState, and new bounds go out only through the
 * onChange callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class StatusMusicTrimGestures(
    private val latestDur: State<Int>,
    private val latestStart: State<Int>,
    private val latestEnd: State<Int>,
    private val handleTouchPx: Float,
    private val barWidthPx: MutableFloatState,
    private val dragging: MutableState<StatusMusicHandle>,
    private val latestOnChange: State<(Int, Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val w = barWidthPx.floatValue
            // An unmeasured bar has zero width, so the gesture is skipped because positions are
            // scaled by that width.
            if (w <= 0f) return@awaitEachGesture
            val down = awaitFirstDown(requireUnconsumed = false)
            val x = down.position.x
            val dDur = latestDur.value.toFloat()
            // Example: duration 60, start 15 and width 300 px give xS = 75. With zero duration,
            // start sits at 0 and end at the right edge.
            val xS = if (dDur > 0f) latestStart.value.toFloat() / dDur * w else 0f
            val xE = if (dDur > 0f) latestEnd.value.toFloat() / dDur * w else w
            // Pick the handle closest to the touch point, if within reach
            val hit = when { abs(x - xS) <= handleTouchPx -> StatusMusicHandle.START; abs(x - xE) <= handleTouchPx -> StatusMusicHandle.END; else -> StatusMusicHandle.NONE }
            dragging.value = hit
            // x is clamped to the bar and truncated to whole seconds, then kept at least one
            // second from the other handle. For example, dragging start past an end of 40 yields
            // 39.
            if (dragging.value != StatusMusicHandle.NONE) drag(down.id) { ch -> ch.consume(); val xx = ch.position.x.coerceIn(0f,w); val sec = if(dDur>0f) (xx/w*dDur).toInt() else 0; when(dragging.value) { StatusMusicHandle.START -> latestOnChange.value(sec.coerceIn(0, latestEnd.value-1), latestEnd.value); StatusMusicHandle.END -> latestOnChange.value(latestStart.value, sec.coerceIn(latestStart.value+1, latestDur.value)); StatusMusicHandle.NONE -> Unit } }
            // This runs whenever drag returns, so no handle stays marked after the gesture.
            dragging.value = StatusMusicHandle.NONE
        }
    }
}
