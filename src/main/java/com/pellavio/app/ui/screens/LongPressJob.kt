package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.delay

/** Long press on a message: after 800 ms without a drag, selects it and opens the emoji picker. */
internal suspend fun longPressJob(
    dragStarted: () -> Boolean,
    longPressTriggered: () -> Unit,
    msg: MessageEntity,
    selectedIds: MutableState<Set<Long>>,
    emojiPickerMessageId: MutableState<Long?>,
    fullEmojiPickerMessageId: MutableState<Long?>,
) {
    // A drag that starts during this wait cancels the long press.
    delay(800)
    if (!dragStarted()) {
        longPressTriggered()
        // Adding an already selected id leaves the set unchanged.
        selectedIds.value = selectedIds.value + msg.localId
        emojiPickerMessageId.value = msg.localId
        // Opens only the quick picker and closes the full one.
        fullEmojiPickerMessageId.value = null
    }
}
