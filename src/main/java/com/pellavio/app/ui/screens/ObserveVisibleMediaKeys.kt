/*
 * Publishes the media URLs of on-screen messages once scrolling settles. Visible item keys,
 * ordered by index, are matched to messages by local id, and those with image, video or audio
 * media and a non-blank URL are written to the shared queue in list order.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeVisibleMediaKeys(
    listState: LazyListState,
    messages: State<List<MessageEntity>>,
    visibleMediaQueue: MutableState<List<String>>
) {
    snapshotFlow {
        // Emitting null while scrolling means only settled positions reach the collector, which
        // ignores the null.
        if (listState.isScrollInProgress) {
            null
        } else {
            listState.layoutInfo.visibleItemsInfo
                .sortedBy { it.index }
                .map { it.key }
        }
    }
        .distinctUntilChanged()
        .collect { visibleKeys ->
            if (visibleKeys == null) return@collect
            // Waits 150 ms and rechecks, so a scroll that resumes within that pause drops this key
            // list.
            delay(150)
            if (listState.isScrollInProgress) return@collect

            // Keys are looked up as localId values, so any item whose key matches no message is
            // skipped.
            val messageById = messages.value.associateBy<MessageEntity, Any> { it.localId }
            val visibleMedia = visibleKeys
                .mapNotNull(messageById::get)
                .filter { it.mediaType in setOf("image", "video", "audio") && !it.mediaUrl.isNullOrBlank() }

            visibleMediaQueue.value = visibleMedia.mapNotNull { it.mediaUrl }
        }
}
