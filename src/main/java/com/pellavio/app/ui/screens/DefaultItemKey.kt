/*
 * A function object that ignores its argument and always returns null.
 */
package com.pellavio.app.ui.screens


object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
