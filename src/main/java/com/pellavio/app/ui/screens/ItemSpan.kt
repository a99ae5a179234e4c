/*
 * Turns an entry-based span function into the grid's index-based span callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpan(
    private val span: (LazyGridItemSpanScope, GalleryEntry) -> GridItemSpan,
    private val items: List<GalleryEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the grid's span scope through unchanged, and the index must be valid for items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span.invoke(scope, items[index])
}
