/*
 * Returns a null content type for each valid track index; an out-of-range index throws.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel.ListenTogetherTrack

internal class SetupItemContentType(
    private val items: List<ListenTogetherTrack>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = items[index].let { null }
}
