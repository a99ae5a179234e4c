/*
 * Turns a key lambda that takes index and item into a key lookup by index alone.
 */
package com.pellavio.app.ui.screens

private class ItemKeyFunction(
    private val key: (index: Int, item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
