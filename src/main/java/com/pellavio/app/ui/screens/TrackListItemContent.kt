/*
 * Renders the row for the track at a given list index, handing TrackRow the track, its favorite
 * flag and four callbacks that each capture that same track.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.UserMusicResponse

/** Zeile eines Tracks; favorisiert, wenn die URL in [favoriteUrls] steht oder der Track selbst markiert ist. */
internal class TrackListItemContent(
    private val trackList: List<UserMusicResponse>,
    private val favoriteUrls: Set<String>,
    private val onPlay: (UserMusicResponse?, String, Boolean) -> Unit,
    private val onToggleFavorite: (UserMusicResponse) -> Unit,
    private val onAddToPlaylist: (UserMusicResponse) -> Unit,
    private val onDelete: (UserMusicResponse) -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within trackList, or this access throws IndexOutOfBoundsException.
        val item = trackList[index]
        // Example: a track whose favorit field is false still counts as favorite when its musicUrl
        // appears in favoriteUrls.
        val fav = favoriteUrls.contains(item.musicUrl) || item.favorit
        TrackRow(
            item,
            fav,
            { onPlay(item, item.musicUrl, item.lokal) },
            { onToggleFavorite(item) },
            { onAddToPlaylist(item) },
            { onDelete(item) }
        )
    }
}
