package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope


// Maps a grid index to the span of the item at that position.
class ContactAllMediaSpan(private val span: (LazyGridItemSpanScope, GalleryEntry) -> GridItemSpan, private val items: List<GalleryEntry>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The span is decided by the entry at that index, not by the position. The index must be
     * within items.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
