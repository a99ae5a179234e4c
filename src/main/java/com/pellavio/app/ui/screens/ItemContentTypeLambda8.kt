/*
 * Private index-to-content-type adapter; the index must lie within items.
 */
package com.pellavio.app.ui.screens

private class ItemContentTypeLambda8(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
