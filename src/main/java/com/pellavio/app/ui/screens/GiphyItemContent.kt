/*
 * Renders one lazy grid cell by looking up the gif at the given index and passing GiphyGifItem a
 * callback that sends that gif's displayUrl to onGifSelected.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.GiphyGif

internal class GiphyItemContent(
    private val items: List<GiphyGif>,
    private val onGifSelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
            val gif = items[index]
            GiphyGifItem(gif, { onGifSelected(gif.displayUrl) })
    }
}
