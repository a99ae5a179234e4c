/*
 * Maps a list index to its item's key through the wrapped key function.
 */
package com.pellavio.app.ui.screens

internal class LobbyPhaseItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any> {
  override fun invoke(p1: Int): Any = key(items[p1])
}
