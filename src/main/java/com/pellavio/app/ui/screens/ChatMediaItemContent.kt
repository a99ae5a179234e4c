/*
 * Draws the list entry at a given index. It shows the message through MediaGalleryItem with the
 * shared view model, then draws a divider indented 80 dp from the start.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

internal class ChatMediaItemContent(
    private val items: List<Any?>,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws ClassCastException if the entry is not a MessageEntity, so items must
        // hold only messages.
        val msg = items[index] as MessageEntity
        MediaGalleryItem(  msg, viewModel)
        HorizontalDivider(Modifier.padding(start = 80.dp))
    }
}
