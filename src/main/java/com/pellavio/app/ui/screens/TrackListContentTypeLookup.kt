/*
 * Maps a list index to the content type that ctFn yields for the track at that position.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.UserMusicResponse

internal class TrackListContentTypeLookup(
    private val ctFn: (UserMusicResponse) -> Any?,
    private val trackList: List<UserMusicResponse>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = ctFn(trackList[index])
}
