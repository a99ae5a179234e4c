/*
 * Gives a lazy list each index's key by applying the key lambda to that list item.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.MusicTrackUiState

private class MusicTrackItemKey(
    private val key: (MusicTrackUiState) -> Any,
    private val items: List<MusicTrackUiState>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
