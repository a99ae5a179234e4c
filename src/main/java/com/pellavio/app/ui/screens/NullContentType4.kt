/*
 * Public function object typed (Any?) -> Any?; invoke always returns null.
 */
package com.pellavio.app.ui.screens

object NullContentType4 : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
