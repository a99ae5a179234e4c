/*
 * Drives a vertical scrub bar by mapping the finger's track position to a fraction, then to a chat
 * item index, and scrolling the list there. A speed multiplier scales each drag step. Landing on a
 * new date header drops the multiplier to zero and records that header's index.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Pointer-input drag handler for the scrub-bar in chat.
 */
internal class ChatScreenDragHandler(
    private val coroutineScope: CoroutineScope,
    private val isDragging: MutableState<Boolean>,
    private val trackHeightPx: MutableFloatState,
    private val dragFraction: MutableFloatState,
    private val speedMultiplier: Animatable<Float, AnimationVector1D>,
    private val totalItems: Int,
    private val chatItems: State<List<ChatListItem>>,
    private val lastSeparatorIndex: MutableIntState,
    private val listState: LazyListState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Index example: with 101 items and fraction 0.337, 0.337 × 100 = 33.7, which rounds to
        // index 33 and is then clamped to 0..totalItems−1.
        detectDragGestures(
            onDragStart = { offset ->
                isDragging.value = true
                dragFraction.value = (offset.y / trackHeightPx.value).coerceIn(0f, 1f)
                coroutineScope.launch {
                    // Each drag step then moves the fraction 2.5 times faster than the finger,
                    // after a 200 ms ramp.
                    speedMultiplier.animateTo(2.5f, tween(200))
                }
            },
            onDragEnd = { isDragging.value = false },
            onDragCancel = { isDragging.value = false },
            onDrag = { change, dragAmount ->
                change.consume()
                val speed = speedMultiplier.value
                dragFraction.value = (dragFraction.value + (dragAmount.y / trackHeightPx.value) * speed).coerceIn(0f, 1f)
                val targetIndex = (dragFraction.value * (totalItems - 1)).roundToInt().coerceIn(0, totalItems - 1)
                val isSep = chatItems.value.getOrNull(targetIndex) is ChatListItem.DateHeader
                if (isSep && targetIndex != lastSeparatorIndex.intValue) {
                    // Recording the header keeps further steps over the same header from repeating
                    // the slowdown.
                    lastSeparatorIndex.intValue = targetIndex
                    coroutineScope.launch {
                        // At zero speed, later drag steps leave the fraction unchanged, and the
                        // scroll runs only after this 300 ms animation ends.
                        speedMultiplier.animateTo(0f, tween(300))
                        listState.scrollToItem(targetIndex)
                    }
                } else if (!isSep) {
                    // Resetting lets a later return to any header, including the same one, trigger
                    // the slowdown again.
                    lastSeparatorIndex.intValue = -1
                    coroutineScope.launch {
                        listState.scrollToItem(targetIndex)
                    }
                }
            }
        )
    }
}
