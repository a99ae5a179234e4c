/*
 * A key function that ignores its argument and always returns null.
 */
package com.pellavio.app.ui.screens

object GiphyNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
