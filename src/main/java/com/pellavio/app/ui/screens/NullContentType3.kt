/*
 * Function1 object whose invoke accepts any argument and always returns null.
 */
package com.pellavio.app.ui.screens

internal object NullContentType3 : Function1<Any?, Nothing?> {

    override fun invoke(
        p1: Any?
    ): Nothing? {
        return null
    }
}
