/*
 * Maps a row index to the content type that the given function returns for that row's item.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.LetheMusicTrackUiState

internal class MusicPickerItemContentType(private val contentType: (Any?) -> Any?, private val items: List<LetheMusicTrackUiState>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
