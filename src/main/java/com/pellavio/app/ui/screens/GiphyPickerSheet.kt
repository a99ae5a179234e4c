/*
 * Shows a searchable, tabbed grid of GIFs, emoji GIFs and stickers from the view model's state
 * flows, and passes the tapped item's display URL to onGifSelected. Typing and tab clicks both
 * write a (tab, query) pair into a local flow, and one long-running effect debounces it and hands
 * the query text to GiphyQueryCollector. The API key gates the body: a spinner while it is null, a
 * retry prompt while it is blank, and results otherwise. The trending, emoji and sticker lists
 * load only once the key is non-blank, and each loads only while its list is still empty.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.network.GiphyGif
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun GiphyPickerSheet(
    viewModel: MainViewModel,
    onGifSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    onFocusChanged: ((Boolean) -> Unit)? = null
) {
    // The State objects, not just the delegated values, are kept for trending, emojis and stickers
    // because they go to GiphyQueryCollector, which is built once inside LaunchedEffect(Unit); a
    // plain value captured there would stay frozen at first composition, while a State can be read
    // later.
    val trendingState = viewModel.trendingGifs.collectAsState()
    val trending by trendingState
    val searched by viewModel.searchedGifs.collectAsState()
    val emojisState = viewModel.emojiGifs.collectAsState()
    val emojis by emojisState
    val searchedEmojis by viewModel.searchedEmojis.collectAsState()
    val stickersState = viewModel.stickerGifs.collectAsState()
    val stickers by stickersState
    val searchedStickers by viewModel.searchedStickers.collectAsState()
    val loading by viewModel.giphyLoading.collectAsState()
    val apiKey by viewModel.giphyApiKey.collectAsState()
    var query by remember { mutableStateOf("") }
    // Kept as a MutableIntState for the same reason: the collector receives the state object and
    // can see the current tab.
    val selectedTabState = remember { mutableIntStateOf(0) }
    var selectedTab by selectedTabState // 0=GIFs, 1=Emojis, 2=Sticker
    // Nullable; when no controller is available the search key action does nothing.
    val focusManager = LocalSoftwareKeyboardController.current

    // Debounced search query
    val queryFlow = remember { MutableStateFlow(0 to "") }
    // The pair carries the tab so distinctUntilChanged still lets the same text through after a
    // tab switch, for example (0, "cat") then (1, "cat"). Debounce passes on only the last value
    // after 400 ms of quiet, so typing "cat" and then switching tabs within that window gives one
    // emission. The initial (0, "") is also emitted after 400 ms. The map drops the tab, so the
    // collector gets only the text.
    LaunchedEffect(Unit) {
        queryFlow
            .debounce(400)
            .distinctUntilChanged()
            .map { it.second }
            .collect(GiphyQueryCollector(viewModel, selectedTabState, trendingState, emojisState, stickersState))
    }

    // Fetch API key and load data once it is available
    LaunchedEffect(Unit) { viewModel.fetchGiphyApiKey() }
    // Re-runs whenever the key changes, so trending loads as soon as the fetched key arrives. The
    // isEmpty check skips the load when the view model already holds trending items.
    LaunchedEffect(apiKey) {
        if (!apiKey.isNullOrBlank() && trending.isEmpty()) viewModel.loadTrendingGifs()
    }
    // Lazy-load emojis / stickers when the user switches to those tabs
    LaunchedEffect(selectedTab, apiKey) {
        // A null or blank key means nothing can be loaded yet; the effect runs again when apiKey
        // changes.
        if (apiKey.isNullOrBlank()) return@LaunchedEffect
        // Only the emoji and sticker tabs are handled here, because tab 0's list is loaded by the
        // apiKey effect above.
        if (selectedTab == 1 && emojis.isEmpty()) viewModel.loadEmojiGifs()
        else if (selectedTab == 2 && stickers.isEmpty()) viewModel.loadTrendingStickers()
    }

    // isBlank also treats a whitespace-only query as empty, so "  " shows the default list for the
    // tab, even though that text still goes through the debounced flow. Any other tab index gives
    // an empty list.
    val displayed = when (selectedTab) {
        0 -> if (query.isBlank()) trending else searched
        1 -> if (query.isBlank()) emojis else searchedEmojis
        2 -> if (query.isBlank()) stickers else searchedStickers
        else -> emptyList()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Search bar — reports focus changes to the caller
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; queryFlow.value = selectedTab to it },
            placeholder = { Text("GIFs durchsuchen...") },
            leadingIcon = {
                Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
            },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing also pushes an empty query into the flow so the collector sees the
                    // reset. The grid already switches back to the default list on this
                    // recomposition, because the query is blank.
                    IconButton(onClick = { query = ""; queryFlow.value = selectedTab to "" }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "Leeren")
                    }
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp)
                .onFocusChanged { onFocusChanged?.invoke(it.isFocused) },
            shape = RoundedCornerShape(24.dp),
            textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { focusManager?.hide() })
        )

        // Tabs: GIFs | Emojis | Sticker
        TabRow(
            selectedTabIndex = selectedTab,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
        ) {
            // Each tab click pushes the tab and the current query into the debounced flow, so the
            // search is run again for the new tab.
            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0; queryFlow.value = 0 to query },
                text = { Text("GIFs", style = MaterialTheme.typography.labelSmall) })
            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1; queryFlow.value = 1 to query },
                text = { Text("😀", style = MaterialTheme.typography.labelMedium) })
            Tab(selected = selectedTab == 2, onClick = { selectedTab = 2; queryFlow.value = 2 to query },
                text = { Text("Sticker", style = MaterialTheme.typography.labelSmall) })
        }

        // Content body
        when {
            // The branch order matters. The null check must come first so the !! below cannot
            // throw, and loading is checked before emptiness so a pending fetch shows a spinner
            // instead of "no results".
            apiKey == null -> {
                Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            apiKey!!.isBlank() -> {
                Column(
                    Modifier.fillMaxWidth().height(120.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("GIFs momentan nicht verfügbar", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // A retry that yields a non-blank key re-triggers the apiKey-keyed effects,
                    // which then load the list for the current tab.
                    TextButton(onClick = { viewModel.fetchGiphyApiKey() }) { Text("Erneut laden") }
                }
            }
            // When items are already present, loading does not hide them; they stay visible until
            // the new list replaces them.
            loading && displayed.isEmpty() -> {
                Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // Reached when nothing is loading and the chosen list is empty, for example a search
            // with no hits or a default list that was never filled.
            displayed.isEmpty() -> {
                Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    Text("Keine Ergebnisse gefunden", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            else -> {
                // Three fixed columns; each cell is made square by GiphyGifItem's aspectRatio(1f).
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Keying by id keeps each cell's identity when the list changes. Lazy grids
                    // reject duplicate keys, so two items with the same id in one list would fail
                    // at layout.
                    items(displayed, key = { it.id }) { gif ->
                        GiphyGifItem(gif, onClick = { onGifSelected(gif.displayUrl) })
                    }
                }
            }
        }

        // Giphy attribution
        Text(
            "Powered by GIPHY",
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 4.dp),
            fontSize = 10.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
        )
    }
}

/**
 * Draws one GIF as a square, rounded, centre-cropped image that Coil loads from displayUrl, and
 * calls onClick when tapped. A blank title becomes a null content description, so accessibility
 * services treat the image as decorative instead of announcing an empty label.
 */
@Composable
internal fun GiphyGifItem(gif: GiphyGif, onClick: () -> Unit) {
    val imageUrl = gif.displayUrl
    AsyncImage(
        model = imageUrl,
        contentDescription = gif.title.ifBlank { null },
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentScale = ContentScale.Crop
    )
}
