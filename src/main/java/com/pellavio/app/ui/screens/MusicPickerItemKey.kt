package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.LetheMusicTrackUiState

/**
 * Maps a row index to the key the given key function returns for that row.
 */
internal class MusicPickerItemKey(private val key: (Any?) -> Any?, private val items: List<LetheMusicTrackUiState>) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
