/*
 * Adapts an item-based span function to the index-based form a lazy grid takes, by looking up the
 * item at each index.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GiphyItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, index: Int): GridItemSpan = span(p1, items[index])
}
