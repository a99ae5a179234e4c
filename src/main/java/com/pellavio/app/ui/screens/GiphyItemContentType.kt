/*
 * Maps a grid index to the content type of the item there.
 */
package com.pellavio.app.ui.screens

internal class GiphyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
