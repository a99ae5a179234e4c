/*
 * Renders one row of a lazy list of media messages: the message at the given index appears as a
 * clickable MediaGalleryItem, followed by a divider inset 80 dp from the start. Clicking the row
 * stores that message in mediaActionMessage, a state the caller also holds.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/** Replaces `items(messages, key, contentType){ msg -> ... }`. */
class MediaGalleryListItem(
    private val items: List<MessageEntity>,
    private val mediaActionMessage: MutableState<MessageEntity?>,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, it: Int) {
        // The index comes from the lazy list, so it must lie within items or the lookup throws.
        val msg = items[it]

        // Stabilize the click lambda per message
        val onClick = remember(msg) {
            { mediaActionMessage.value = msg }
        }

        // Only the Box around MediaGalleryItem takes clicks; the divider below it does not.
        Box(modifier = Modifier.clickable(onClick = onClick)) {
            MediaGalleryItem(msg, viewModel)
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 80.dp)
        )
    }
}
