package com.pellavio.app.ui.screens

/* Maps a list index to the content type of the item at that index. */
internal class ForwardSheetContentTypeThird(
    private val contentType: (ForwardTarget) -> Any?,
    private val items: List<ForwardTarget>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
