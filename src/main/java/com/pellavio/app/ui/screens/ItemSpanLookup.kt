package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index.
internal fun <T> itemSpanLookup(
    items: List<T>,
    span: (LazyGridItemSpanScope, T) -> GridItemSpan
): (LazyGridItemSpanScope, Int) -> GridItemSpan =
    { scope: LazyGridItemSpanScope, idx: Int -> span(scope, items[idx]) }
