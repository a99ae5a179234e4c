package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

// List row of the all-media dialog: a clickable box holding the media item, followed by an inset divider.
class ContactAllMediaItemContent(
    private val items: List<MessageEntity>,
    private val onOpenMedia: (MessageEntity, String) -> Unit,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the row count given to the list must equal
        // items.size.
        val entry = items[index]
        // The click handler is rebuilt only when onOpenMedia or entry changes. Otherwise the
        // same instance is reused and the clickable modifier sees no change.
        val onClick = remember(onOpenMedia, entry) { OpenMediaClick(onOpenMedia, entry) }
        Box(Modifier.clickable(onClick = onClick)) { MediaGalleryItem(entry, viewModel) }
        // The divider is inset 80dp from the start; thickness and color keep their defaults.
        HorizontalDivider(Modifier.padding(start = 80.dp))
    }
}
