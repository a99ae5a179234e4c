/*
 * Renders one pager page of a contact's media, picked by page index from tabs and looked up in
 * groupedMedia. Two tab names get a three-column gallery grid of entries built by
 * buildGalleryEntries; every other tab gets a plain list keyed by localId. Items in both layouts
 * forward taps through onOpenMedia.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

internal class ContactAllMediaPagerContent(
    private val tabs: List<String>,
    private val groupedMedia: Map<String, List<MessageEntity>>,
    private val viewModel: MainViewModel,
    private val onOpenMedia: (MessageEntity, String) -> Unit
) {
    @Composable
    operator fun invoke(pageScope: PagerScope, page: Int) {
        with(pageScope) {
            // A page index past the end of tabs returns early and draws nothing.
            val tabName = tabs.getOrNull(page) ?: return
            // A tab with no group in the map shows an empty grid or list rather than failing.
            val items = groupedMedia[tabName] ?: emptyList()
            // Photo/video and sticker tabs are shown as a gallery grid, all other tabs as a list
            if (tabName == "Fotos & Videos" || tabName == "Sticker/GIFs") {
                // The gallery entries are rebuilt only when items changes, not on every
                // recomposition.
                var medEntries = remember(items) { buildGalleryEntries(items) }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Keys come from each entry's entryKey and must be unique within the grid,
                    // because Compose lazy layouts reject duplicate keys. Content type is the
                    // message's mediaType, so cells of the same media type can reuse each other's
                    // compositions.
                    items(medEntries.size, key = ContactAllMediaKey({ it.entryKey }, medEntries), contentType = ContactAllMediaContentType({ it.message.mediaType }, medEntries)) { idx ->
                        ContactAllMediaGridItemContent(medEntries, viewModel, onOpenMedia)(this, idx)
                    }
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by localId, so two messages sharing a localId in one tab
                    // would break the list's unique-key rule.
                    items(items.size, key = { items[it].localId }) { idx ->
                        ContactAllMediaItemContent(items, onOpenMedia, viewModel)(this, idx)
                    }
                }
            }
        }
    }
}
