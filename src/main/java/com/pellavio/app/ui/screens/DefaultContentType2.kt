/*
 * A function object that returns null for any input.
 */
package com.pellavio.app.ui.screens

private object DefaultContentType2 : (Any?) -> Nothing? {
    override fun invoke(noName: Any?): Nothing? = null
}
