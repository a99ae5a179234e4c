/*
 * Renders a close button only while the search query is non-empty. Tapping it empties the query
 * and calls refreshLibrary with a null query, passing along the shared loading, track-list and
 * status states.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.LetheMusicTrack
import com.pellavio.app.ui.MainViewModel

@Suppress("ktlint:standard:property-naming")
internal class ClearSearchButton(
    private val viewModel: MainViewModel,
    private val searchQuery: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val libraryTracks: MutableState<List<LetheMusicTrack>>,
    private val statusMessage: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // searchQuery is a MutableState read during composition, so clearing it on click
        // recomposes and removes the button.
        if (searchQuery.value.isNotEmpty()) {
            IconButton(onClick = {
                searchQuery.value = ""
                refreshLibrary(viewModel, isLoading, libraryTracks, statusMessage, null)
            }) {
                Icon(Icons.Default.Close, contentDescription = "Suche löschen")
            }
        }
    }
}
