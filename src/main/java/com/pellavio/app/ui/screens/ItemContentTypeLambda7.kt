/*
 * Turns an index into a content type by calling contentType on items[index].
 */
package com.pellavio.app.ui.screens

class ItemContentTypeLambda7(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
