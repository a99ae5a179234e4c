/*
 * Generic over T, so contentType receives the element with its real type rather than Any.
 */
package com.pellavio.app.ui.screens

internal class ItemContentTypeLookup5<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
