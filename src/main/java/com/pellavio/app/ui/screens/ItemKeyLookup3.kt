/*
 * Looks up the element at idx in any list and returns its key.
 */
package com.pellavio.app.ui.screens

internal class ItemKeyLookup3(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        return this.key(this.items[idx])
    }
}
