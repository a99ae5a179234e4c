/*
 * Looks up items[index] and returns the content type that contentType gives for it.
 */
package com.pellavio.app.ui.screens


class ItemContentTypeAt2<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
