/*
 * Scrolls with animation to a reply's target message, then highlights it by local id for two
 * seconds.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.delay

internal suspend fun highlightReplyTarget(
    listState: LazyListState,
    targetIdx: Int,
    target: MessageEntity,
    replyJumpHighlightLocalId: MutableState<Long?>
) {
    listState.animateScrollToItem(targetIdx)
    replyJumpHighlightLocalId.value = target.localId
    delay(2000)
    // Clears the highlight only if no other jump replaced it in the meantime.
    if (replyJumpHighlightLocalId.value == target.localId) {
        replyJumpHighlightLocalId.value = null
    }
}
