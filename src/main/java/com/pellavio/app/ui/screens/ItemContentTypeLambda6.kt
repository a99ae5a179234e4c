package com.pellavio.app.ui.screens

/**
 * Maps a list index to the content type of the item at that index.
 */
internal class ItemContentTypeLambda6(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the list lookup before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
