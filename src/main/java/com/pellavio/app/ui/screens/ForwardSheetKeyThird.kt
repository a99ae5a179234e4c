package com.pellavio.app.ui.screens

/* Maps a list index to the key of the item at that index. */
internal class ForwardSheetKeyThird(
    private val key: (ForwardTarget) -> Any?,
    private val items: List<ForwardTarget>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
