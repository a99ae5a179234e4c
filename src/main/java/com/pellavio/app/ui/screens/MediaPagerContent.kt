/*
 * Renders one page of a media pager. The page index picks a tab label from mediaTabs, and that
 * label looks up its messages in groupedMedia. Two labels get a three-column gallery grid, and
 * every other label gets a plain list. Taps never act directly. They write the chosen message, and
 * for grid tiles also its URL, into the shared MutableState holders so the owning screen can
 * react.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * The caller supplies the tab labels, the grouped messages and both state holders. One instance
 * can serve every page because the page index is passed in on each call.
 */
internal class MediaPagerContent(
    private val mediaTabs: List<String>,
    private val groupedMedia: Map<String, List<MessageEntity>>,
    private val viewModel: MainViewModel,
    private val mediaActionMessage: MutableState<MessageEntity?>,
    private val mediaActionUrl: MutableState<String?>
) {
    /**
     * The (PagerScope, Int) parameters match a pager's page-content lambda, so the instance itself
     * can be passed as that content.
     */
    @Composable
    operator fun invoke(p1: PagerScope, p2: Int) {
        // p2 is the page index, and the PagerScope p1 is not read.
        val page = p2
        // An index past the end of mediaTabs renders nothing at all.
        val category = mediaTabs.getOrNull(page) ?: return
        // A label with no group in groupedMedia shows an empty grid or list instead of failing.
        val items = groupedMedia[category] ?: emptyList()

        // Only these two exact labels use the gallery. Any other label, including a different
        // spelling, falls through to the list.
        if (category == "Fotos & Videos" || category == "Sticker/GIFs") {
            // Gallery-Grid
            val entries = remember(items) { buildGalleryEntries(items) }
            // GridCells.Fixed(3) combined with aspectRatio(1f) gives square tiles, three per row.
            // The entries above are rebuilt only when items changes.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Each entryKey must be unique within entries, because lazy grids reject duplicate
                // keys.
                items(
                    items = entries,
                    key = { it.entryKey }
                ) { entry ->
                    GalleryItem(
                        entry = entry,
                        viewModel = viewModel,
                        onOpenFullscreen = { msg, url ->
                            mediaActionMessage.value = msg
                            mediaActionUrl.value = url
                        },
                        modifier = Modifier.aspectRatio(1f)
                    )
                }
            }
        } else {
            // Listenansicht für alle übrigen Kategorien
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys come from localId, which must be unique per message. A tap here sets only
                // mediaActionMessage and leaves any earlier mediaActionUrl unchanged.
                items(
                    items = items,
                    key = { it.localId }
                ) { msg ->
                    MediaListItem(
                        message = msg,
                        viewModel = viewModel,
                        onClick = {
                            mediaActionMessage.value = msg
                        }
                    )
                }
            }
        }
    }

}
