package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.LetheMusicTrack

/** Liefert den Key für den Track an der gegebenen Position. */
class MusicLibraryItemKey(
    private val key: (LetheMusicTrack) -> Any,
    private val items: List<LetheMusicTrack>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        val item = items[index]; return key(item)
    }
}
