/*
 * Function object that ignores its argument and always returns null.
 */
package com.pellavio.app.ui.screens

internal object NullContentType2 : (Any?) -> Nothing? {
        override fun invoke(item: Any?): Nothing? = null
    }
