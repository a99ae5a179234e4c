/*
 * Handles one pointer gesture on a message bubble. It waits for the first down, starts long-press
 * detection in a separate coroutine, and then follows that pointer until it lifts or the gesture
 * is abandoned. A release with no long press and no swipe toggles the message in an active
 * selection. A horizontal swipe drags offsetX within 0 to 160 and sets the reply target past 120.
 * The long-press job reads isSwiping and sets isLongPressed through lambdas, so both coroutines
 * share these local flags, and the job is cancelled on every exit path.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange

import com.pellavio.app.data.local.MessageEntity

import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.messageGestureBody(
    scope: CoroutineScope,
    msg: MessageEntity,
    selectedIds: MutableState<Set<Long>>,
    emojiPickerMessageId: MutableState<Long?>,
    fullEmojiPickerMessageId: MutableState<Long?>,
    offsetX: MutableState<Float>,
    replyToMessage: MutableState<MessageEntity?>,
    showEmojiPanel: MutableState<Boolean>
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    var isLongPressed = false
    var isSwiping = false
    // The vertical bail-out uses the slop once, while a swipe needs five times the slop; for
    // example, with a slop of 8 px a swipe starts after 40 px of horizontal travel.
    val deadZone = viewConfiguration.touchSlop
    var totalSwipeX = 0f
    // The accumulators grow only until a mode is chosen, whereas totalSwipeX keeps growing for the
    // whole gesture.
    var swipeAccumX = 0f
    var swipeAccumY = 0f

    // The long-press job shares the gesture flags with this loop
    val longPressJob = scope.launch {
        awaitLongPressDetection(
            { isSwiping }, { isLongPressed = true },
            msg, selectedIds, emojiPickerMessageId, fullEmojiPickerMessageId
        )
    }

    try {
        while (true) {
            val event = awaitPointerEvent()
            // Losing the tracked pointer from the event ends the gesture without any tap or swipe
            // handling.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.changedToUpIgnoreConsumed()) {
                longPressJob.cancel()
                // A plain tap toggles the message while a selection is active
                if (!isLongPressed && !isSwiping) {
                    val pickerId = emojiPickerMessageId.value
                    // A tap is ignored only when this message's emoji picker is open and the
                    // finger drifted more than the slop horizontally; in every case a selection
                    // must already exist.
                    if ((pickerId == null || pickerId != msg.localId || !(abs(totalSwipeX) > deadZone))
                        && selectedIds.value.isNotEmpty()
                    ) {
                        if (selectedIds.value.contains(msg.localId)) {
                            val openPickerId = emojiPickerMessageId.value
                            // Deselecting a message also closes its emoji picker if that picker is
                            // the one showing.
                            if (openPickerId != null && openPickerId == msg.localId) {
                                emojiPickerMessageId.value = null
                            }
                            selectedIds.value = selectedIds.value - msg.localId
                        } else {
                            selectedIds.value = selectedIds.value + msg.localId
                        }
                    }
                }
                // Swiping far enough to the right starts a reply
                if (isSwiping) {
                    // For example, a 130 px drag leaves offsetX at 130, which is past 120, so a
                    // reply is set; the bubble then snaps back to 0 either way.
                    if (offsetX.value > 120f) {
                        replyToMessage.value = msg
                    }
                    offsetX.value = 0f
                }
                break
            } else {
                // This uses the raw position delta, so movement is counted even after another
                // handler consumed it.
                totalSwipeX += (change.position.x - change.previousPosition.x)
                if (!isLongPressed && !isSwiping) {
                    swipeAccumX += change.positionChange().x
                    swipeAccumY += change.positionChange().y
                    val ax = kotlin.math.abs(swipeAccumX)
                    val ay = kotlin.math.abs(swipeAccumY)
                    // Mostly vertical movement is left to the list scroll
                    if (ay > deadZone && ay > ax) {
                        longPressJob.cancel()
                        break
                    }
                    // Swipe-to-reply is disabled while any message is selected.
                    if (ax > deadZone * 5 && selectedIds.value.isEmpty()) {
                        longPressJob.cancel()
                        isSwiping = true
                        if (showEmojiPanel.value) showEmojiPanel.value = false
                    }
                }
                if (isSwiping) {
                    // The clamp stops leftward drags below 0 and caps the drag at 160, and
                    // consuming the change keeps parents from also reacting to it.
                    offsetX.value = (offsetX.value + change.positionChange().x).coerceIn(0f, 160f)
                    change.consume()
                }
            }
        }
    } catch (e: CancellationException) {
        longPressJob.cancel()
        offsetX.value = 0f
        throw e
    } finally {
        // This also covers the normal break paths; cancelling a job that is already finished or
        // cancelled has no further effect.
        longPressJob.cancel()
    }
}
