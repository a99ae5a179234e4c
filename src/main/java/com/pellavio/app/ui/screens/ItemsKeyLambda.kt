/*
 * Maps a list index to the key of that item.
 */
package com.pellavio.app.ui.screens

class ItemsKeyLambda<T>(private val key: Function1<T, Any>, private val items: List<T>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items.get(index))
}
