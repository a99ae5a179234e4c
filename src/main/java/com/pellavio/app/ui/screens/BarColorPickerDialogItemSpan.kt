/*
 * Lets a span function written per color serve a grid that asks by index, by resolving each index
 * through items.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.ui.graphics.Color

internal class BarColorPickerDialogItemSpan(
    private val span: LazyGridItemSpanScope.(Color) -> GridItemSpan,
    private val items: List<Color>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * span runs with scope as its receiver, so it sees the grid's line and cell sizes for that
     * item.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
