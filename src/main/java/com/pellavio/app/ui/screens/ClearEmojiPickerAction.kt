/*
 * Dismisses the emoji picker by setting its message id state to null.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearEmojiPickerAction(
    private val emojiPickerMessageId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        emojiPickerMessageId.value = null
    }
}
