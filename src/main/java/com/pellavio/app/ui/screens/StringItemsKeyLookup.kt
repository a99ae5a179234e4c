/*
 * Maps a list index to a lazy-list key through the given lambda.
 */
package com.pellavio.app.ui.screens

private class StringItemsKeyLookup(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
