/*
 * Function object that ignores its argument and always returns null.
 */
package com.pellavio.app.ui.screens

internal object NullContentTypeOther : Function1<Any?, Nothing?> {

    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
