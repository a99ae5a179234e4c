/*
 * Index-based key lookup that applies the key function to items[index].
 */
package com.pellavio.app.ui.screens

private class OtherListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
