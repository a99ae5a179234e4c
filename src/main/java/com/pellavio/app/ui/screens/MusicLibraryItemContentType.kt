package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.LetheMusicTrack

/** Liefert den Content-Type für den Track an der gegebenen Position. */
class MusicLibraryItemContentType(
    private val contentType: (LetheMusicTrack) -> Any,
    private val items: List<LetheMusicTrack>,
) : (Int) -> Any {
    /**
     * Same index rule as the key lookup: an out-of-range index throws from items[index].
     */
    override fun invoke(index: Int): Any {
        val item = items[index]; return contentType(item)
    }
}
