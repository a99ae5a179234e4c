/*
 * Returns a lambda that gives the content type of the item at an index.
 */
package com.pellavio.app.ui.screens

private fun ItemTypeAt(contentType: (Nothing?) -> Any?, items: List<Nothing?>) = { index: Int -> contentType(items[index]) }
