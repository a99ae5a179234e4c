/*
 * Pointer-input handler for one message that runs messageGestureBody once per gesture, handing on
 * the coroutine scope and Compose state holders it was built with. The gesture body writes those
 * states directly, so the caller owns the selection, emoji picker ids, swipe offset, reply target
 * and emoji panel flag. One detector instance keeps the same message and state references for as
 * long as the handler stays installed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.pellavio.app.data.local.MessageEntity

import kotlinx.coroutines.CoroutineScope

class MessageGestureDetector(
    private val scope: CoroutineScope,
    private val msg: MessageEntity,
    private val selectedIds: MutableState<Set<Long>>,
    private val emojiPickerMessageId: MutableState<Long?>,
    private val fullEmojiPickerMessageId: MutableState<Long?>,
    private val offsetX: MutableState<Float>,
    private val replyToMessage: MutableState<com.pellavio.app.data.local.MessageEntity?>,
    private val showEmojiPanel: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits for all pointers to lift before starting the next pass.
        awaitEachGesture {
            messageGestureBody(
                scope = scope,
                msg = msg,
                selectedIds = selectedIds,
                emojiPickerMessageId = emojiPickerMessageId,
                fullEmojiPickerMessageId = fullEmojiPickerMessageId,
                offsetX = offsetX,
                replyToMessage = replyToMessage,
                showEmojiPanel = showEmojiPanel
            )
        }
    }
}
