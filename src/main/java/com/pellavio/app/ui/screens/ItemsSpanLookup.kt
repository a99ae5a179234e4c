/*
 * Adapts a per-item span function to the index-based form a lazy grid calls, looking up the item
 * at the index and passing the span scope through.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemsSpanLookup(
    private val span: LazyGridItemSpanScope.(String) -> GridItemSpan,
    private val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        lazyGridItemSpanScope: LazyGridItemSpanScope,
        i: Int,
    ): GridItemSpan = span(lazyGridItemSpanScope, items[i])
}
