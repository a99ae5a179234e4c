/*
 * Looks up items[index] and applies key to it, giving that item's key.
 */
package com.pellavio.app.ui.screens

private class AnyItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
