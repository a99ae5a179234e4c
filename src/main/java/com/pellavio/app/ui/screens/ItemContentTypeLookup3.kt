/*
 * Accepts any list (List<*>) and returns contentType of the element at idx, which may be null.
 */
package com.pellavio.app.ui.screens

internal class ItemContentTypeLookup3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        return this.contentType(this.items[idx])
    }
}
