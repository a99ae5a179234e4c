/*
 * Maps an index to a key computed from both the index and items[p1].
 */
package com.pellavio.app.ui.screens

internal class GameOverPhaseItemsKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any> {
  override fun invoke(p1: Int): Any = key(p1, items[p1])
}
