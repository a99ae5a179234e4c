package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.UserMusicResponse

/**
 * Liefert den Schlüssel des Tracks an Position [index] über [keyFn].
 */
internal class TrackListKeyLookup(
    private val keyFn: (UserMusicResponse) -> Any,
    private val trackList: List<UserMusicResponse>,
) : Function1<Int, Any> {
    /**
     * The index must lie within trackList, otherwise the list lookup throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = keyFn(trackList[index])
}
