/*
 * Maps a lazy-list index to the content type of the item there.
 */
package com.pellavio.app.ui.screens

internal class ItemContentTypeLambda15(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
