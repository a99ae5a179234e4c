/*
 * Maps a list index to a content type by applying the given function to that element.
 */
package com.pellavio.app.ui.screens

/** ContentTypeProvider for uri item List. */
private class UriItemContentTypeProvider(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
