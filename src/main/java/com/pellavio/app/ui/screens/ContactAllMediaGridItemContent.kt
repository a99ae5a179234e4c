package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

// Grid cell of the all-media dialog: a square media tile that opens the entry on click.
class ContactAllMediaGridItemContent(private val items: List<GalleryEntry>, private val viewModel: MainViewModel, private val onOpenMedia: (MessageEntity, String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must equal items.size.
        val entry = items[index]
        // The click handler is recreated only when onOpenMedia or entry changes, so an unchanged
        // tile keeps the same handler. aspectRatio(1f) makes each tile square at the cell width.
        ContactMediaTile(
            entry,
            viewModel,
            Modifier.aspectRatio(1f),
            remember(onOpenMedia, entry) { OpenMediaClick(onOpenMedia, entry) },
        )
    }
}
