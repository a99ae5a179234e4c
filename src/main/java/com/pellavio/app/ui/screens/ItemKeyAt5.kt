/*
 * Maps index p1 to key(items[p1]); both the element and the key may be null.
 */
package com.pellavio.app.ui.screens

internal class ItemKeyAt5(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
