/*
 * Maps a list index to the content type of that position's item.
 */
package com.pellavio.app.ui.screens

class AddContactDialogContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
