/*
 * Internal function object with a block-bodied invoke that always returns null.
 */
package com.pellavio.app.ui.screens

internal object NullItemKey6 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
