/*
 * Turns a per-item content-type function into an index-based one by looking up items[p1].
 */
package com.pellavio.app.ui.screens

internal class LobbyPhaseItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
