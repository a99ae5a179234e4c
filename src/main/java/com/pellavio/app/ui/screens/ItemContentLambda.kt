/*
 * Draws one lazy-grid cell as a fixed 110 dp media tile for the gallery entry at the given index.
 * A long press copies that entry's message and URL into two states owned by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

internal class ItemContentLambda(
    private val items: List<GalleryEntry>,
    private val viewModel: MainViewModel,
    private val mediaActionMessage: MutableState<MessageEntity?>,
    private val mediaActionUrl: MutableState<String?>,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // Index must lie within items, or the lookup throws.
        val entry = items[index]
        // The long-press lambda is remembered per entry, so recomposition reuses it and builds a
        // new one only when the cell shows another entry.
        ContactMediaTile(
            entry = entry,
            viewModel = viewModel,
            modifier = Modifier.size(110.dp),
            onLongPress = remember(entry) {
                {
                    // Both states are set together, so message and URL always describe the same
                    // entry.
                    mediaActionMessage.value = entry.message
                    mediaActionUrl.value = entry.url
                }
            },
        )
    }
}
