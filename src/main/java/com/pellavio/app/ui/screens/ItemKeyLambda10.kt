/*
 * Maps a lazy-list index to the key computed for that item.
 */
package com.pellavio.app.ui.screens

internal class ItemKeyLambda10(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
