/*
 * Turns an item-keyed content-type function into an index-keyed one by looking up each index in
 * items.
 */
package com.pellavio.app.ui.screens

class ImageStatusTabContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
