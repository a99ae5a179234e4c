/*
 * Maps a list index to a content type by passing that index's string to the given lambda.
 */
package com.pellavio.app.ui.screens

private class StringItemsContentTypeLookup(
    private val contentType: (String?) -> String?,
    private val items: List<String>,
) : (Int) -> String? {
    override fun invoke(i: Int): String? = contentType(items[i])
}
