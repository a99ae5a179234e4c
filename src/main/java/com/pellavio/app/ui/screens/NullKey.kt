/*
 * Returns null for every item passed in, whatever its type.
 */
package com.pellavio.app.ui.screens

internal object NullKey : (Any?) -> Nothing? {
        override fun invoke(item: Any?): Nothing? = null
    }
