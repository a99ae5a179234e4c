/*
 * Turns an item-based span function into the index-based span callback a lazy grid takes, by
 * looking up each index in items.
 */
package com.pellavio.app.ui.screens

private class ItemSpanAdapter(
            private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
            private val items: List<Any>,
        ) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
            /**
             * An index outside items throws IndexOutOfBoundsException.
             */
            override fun invoke(
                scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
                index: Int,
            ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
        }
