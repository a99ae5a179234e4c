/*
 * Returns null for each index after reading items[p1], so an out-of-range index throws.
 */
package com.pellavio.app.ui.screens

internal class GameOverPhaseItemsNullType(
    private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? {
    items[p1]
    return null
  }
}
