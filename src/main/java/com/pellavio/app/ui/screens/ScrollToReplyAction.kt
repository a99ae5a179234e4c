/*
 * Scrolls the chat list to the message that msg replies to, then highlights it for two seconds.
 * The search runs over the current chat items. Scrolling and highlighting run in a coroutine on
 * the given scope, so invoke returns at once.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pellavio.app.data.local.MessageEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ScrollToReplyAction(
    private val scope: CoroutineScope,
    private val chatItems: State<List<ChatListItem>>,
    private val msg: MessageEntity,
    private val listState: LazyListState,
    private val replyJumpHighlightLocalId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        // Match the replied-to message by id, or by content and sender when the reply carries no id.
        val idx = chatItems.value.indexOfFirst { item ->
            item is ChatListItem.Message && (
                (msg.replyToMessageId != null && (item.entity.messageId == msg.replyToMessageId || item.entity.clientMessageId == msg.replyToMessageId)) ||
                (msg.replyToMessageId == null && item.entity.content == msg.replyToContent && item.entity.senderId == msg.replyToSenderId)
            )
        }
        // indexOfFirst returns -1 when no item matches, so a reply whose target is not in the list
        // does nothing.
        if (idx >= 0) {
            // The item is read before launching, so the highlight uses the item found at tap time
            // even if the list changes during the scroll.
            val targetItem = chatItems.value[idx]
            scope.launch {
                listState.animateScrollToItem(idx)
                // The highlight starts only after animateScrollToItem returns, because that call
                // suspends until the scroll ends.
                if (targetItem is ChatListItem.Message) {
                    // Highlight the target briefly, unless another jump has replaced it meanwhile.
                    replyJumpHighlightLocalId.value = targetItem.entity.localId
                    delay(2000)
                    if (replyJumpHighlightLocalId.value == targetItem.entity.localId) {
                        replyJumpHighlightLocalId.value = null
                    }
                }
            }
        }
    }
}
