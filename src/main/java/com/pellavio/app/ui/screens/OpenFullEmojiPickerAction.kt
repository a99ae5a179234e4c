/*
 * Opens the full emoji picker for one message by storing its local id, replacing any earlier id.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pellavio.app.data.local.MessageEntity

internal class OpenFullEmojiPickerAction(
    private val msg: MessageEntity,
    private val fullEmojiPickerMessageId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        fullEmojiPickerMessageId.value = msg.localId
    }
}
