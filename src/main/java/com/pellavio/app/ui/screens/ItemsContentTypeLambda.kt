/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.pellavio.app.ui.screens

class ItemsContentTypeLambda<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items.get(index))
}
