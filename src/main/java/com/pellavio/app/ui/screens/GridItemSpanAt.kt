/*
 * Adapts a span function that takes an item into one that takes an index, as the lazy grid span
 * callback expects.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Replaces `{ span(items[it]) }`. */
class GridItemSpanAt(
    private val span: LazyGridItemSpanScope.(item: Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The extension lambda receives scope as its first argument, so span runs with that scope as
     * receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
