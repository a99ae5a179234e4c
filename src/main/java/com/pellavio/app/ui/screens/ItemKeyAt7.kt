/*
 * Returns a lambda that maps an index to key applied to items[index].
 */
package com.pellavio.app.ui.screens

private fun ItemKeyAt7(key: (Nothing?) -> Any, items: List<Nothing?>) = { index: Int -> key(items[index]) }
