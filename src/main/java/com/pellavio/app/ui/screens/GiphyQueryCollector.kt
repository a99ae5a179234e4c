/*
 * Routes each incoming search query to the search for the currently selected tab: 0 to gifs, 1 to
 * emojis, 2 to stickers. A blank query clears that tab's search with an empty string. It then
 * loads the tab's default list only if that list is still empty. The three list states are read at
 * emission time, so repeated blank queries do not reload a list that already holds results.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.pellavio.app.data.network.GiphyGif
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.searchGiphy
import kotlinx.coroutines.flow.FlowCollector

internal class GiphyQueryCollector(
    private val viewModel: MainViewModel,
    private val selectedTabState: MutableIntState,
    private val trendingGifsState: State<List<GiphyGif>>,
    private val emojiGifsState: State<List<GiphyGif>>,
    private val stickerGifsState: State<List<GiphyGif>>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
            // The tab is read on every emission, so a query goes to whichever tab is selected at
            // that moment; any value other than 0, 1 or 2 is ignored.
            when (selectedTabState.intValue) {
                0 -> {
                    // Whitespace-only text counts as blank, so a query of "  " clears the search
                    // rather than searching for spaces.
                    if (value.isBlank()) {
                        viewModel.searchGiphy("")
                        if (trendingGifsState.value.isEmpty()) viewModel.loadTrendingGifs()
                    } else viewModel.searchGiphy(value)
                }
                1 -> {
                    if (value.isBlank()) {
                        viewModel.searchEmojis("")
                        if (emojiGifsState.value.isEmpty()) viewModel.loadEmojiGifs()
                    } else viewModel.searchEmojis(value)
                }
                2 -> {
                    if (value.isBlank()) {
                        viewModel.searchStickers("")
                        if (stickerGifsState.value.isEmpty()) viewModel.loadTrendingStickers()
                    } else viewModel.searchStickers(value)
                }
            }
    }
}
