/*
 * Turns a per-item key lambda into a lookup by index; an index outside the list throws.
 */
package com.pellavio.app.ui.screens


private class ItemsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
