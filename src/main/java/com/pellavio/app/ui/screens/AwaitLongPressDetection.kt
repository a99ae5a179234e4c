package com.pellavio.app.ui.screens

import android.view.ViewConfiguration
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.delay

/**
 * The long-press half of [messageGestureBody]: runs beside the pointer loop, which cancels it when
 * the finger lifts, moves away or starts a swipe. Held for the system's long-press time, the
 * message becomes the only selected one, its quick emoji picker opens and the full picker closes.
 */
internal suspend fun awaitLongPressDetection(
    isSwiping: () -> Boolean,
    onLongPressed: () -> Unit,
    msg: MessageEntity,
    selectedIds: MutableState<Set<Long>>,
    emojiPickerMessageId: MutableState<Long?>,
    fullEmojiPickerMessageId: MutableState<Long?>
) {
    delay(ViewConfiguration.getLongPressTimeout().toLong())
    if (isSwiping()) return
    onLongPressed()
    selectedIds.value = setOf(msg.localId)
    emojiPickerMessageId.value = msg.localId
    fullEmojiPickerMessageId.value = null
}
