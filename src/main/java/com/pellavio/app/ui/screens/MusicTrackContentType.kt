/*
 * Gives a lazy list each index's content type by applying the lambda to that list item.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.MusicTrackUiState

private class MusicTrackContentType(
    private val contentType: (MusicTrackUiState) -> Any?,
    private val items: List<MusicTrackUiState>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
