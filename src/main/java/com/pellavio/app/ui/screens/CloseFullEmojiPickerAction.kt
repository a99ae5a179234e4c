/*
 * Closes the full emoji picker by setting its stored message id to null.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseFullEmojiPickerAction(
    private val fullEmojiPickerMessageId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        fullEmojiPickerMessageId.value = null
    }
}
