/*
 * Sends the chosen emoji as a reaction to one message through the view model. It then clears the
 * selection and closes both emoji pickers.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

internal class SendReactionAction(
    private val viewModel: MainViewModel,
    private val msg: MessageEntity,
    private val chatId: String,
    private val selectedIds: MutableState<Set<Long>>,
    private val emojiPickerMessageId: MutableState<Long?>,
    private val fullEmojiPickerMessageId: MutableState<Long?>
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        viewModel.sendReaction(msg.messageId ?: "", chatId, msg.localId, emoji)
        // All three states are reset, so whichever picker supplied the emoji ends up closed.
        selectedIds.value = emptySet()
        emojiPickerMessageId.value = null
        fullEmojiPickerMessageId.value = null
    }
}
