/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.pellavio.app.ui.screens

private object PinnedItemsNullDefault :
    (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
