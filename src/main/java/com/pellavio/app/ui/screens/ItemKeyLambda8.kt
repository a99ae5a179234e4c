/*
 * Private index-to-key adapter; elements and keys may both be null.
 */
package com.pellavio.app.ui.screens

private class ItemKeyLambda8(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
