/*
 * Turns a list index into the key computed for that group item.
 */
package com.pellavio.app.ui.screens

private class GroupItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
