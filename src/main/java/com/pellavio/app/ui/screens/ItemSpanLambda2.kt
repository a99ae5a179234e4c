package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlin.jvm.functions.Function2

/**
 * Span lambda for a LazyVerticalGrid items call: resolves the item at the given
 * index and applies the caller's span function to it.
 */
class ItemSpanLambda2(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Index comes from the grid and must lie within items; otherwise items[index] throws
     * IndexOutOfBoundsException. Arity 2 matches Function2.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
