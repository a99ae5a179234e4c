/*
 * Selects a message by adding its local id to the selected set and opens the emoji picker on it.
 * Adding an id that is already there changes nothing.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pellavio.app.data.local.MessageEntity

internal class SelectMessageAction(
    private val msg: MessageEntity,
    private val selectedIds: MutableState<Set<Long>>,
    private val emojiPickerMessageId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = selectedIds.value + msg.localId
        emojiPickerMessageId.value = msg.localId
    }
}
