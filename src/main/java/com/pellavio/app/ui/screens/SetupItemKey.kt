/*
 * Turns a key function of index and track into a lookup by index alone over a fixed track list.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel.ListenTogetherTrack

internal class SetupItemKey(
    private val key: (Int, ListenTogetherTrack) -> Any,
    private val items: List<ListenTogetherTrack>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
