/*
 * Turns a per-item content-type lambda into a lookup by index over the given list.
 */
package com.pellavio.app.ui.screens


private class ItemsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
